// Stand-in for a Roku TV (see README): Roku's External Control Protocol over HTTP on 8060, and
// its answer to SSDP searches for roku:ecp.
package stubs

import java.net.URLDecoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers ECP on 8060 with fixed device-info and app lists, records keypresses and launches, and
 * answers roku:ecp SSDP searches unless state is OFF. Unlike a Roku, keys only change power state
 * or a text field, and Enter records that field as a search.
 */
class RokuTv(ip: String, mac: String) : StandIn("roku", ip, mac) {
    /** Its apps: channel id to name. */
    val apps = mapOf("12" to "Netflix", "837" to "YouTube", "13" to "Prime Video", "2285" to "Hulu")
    /** The text field on its screen. */
    @Volatile var field = ""

    override fun reset() {
        super.reset()
        field = ""
    }

    override fun up() {
        http(8060) { answer(it) }
        Lan.onSearch(ip) { st ->
            if (state == State.OFF || st != "roku:ecp") null
            else "HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\n" +
                "USN: uuid:roku:ecp:$SERIAL\r\nLOCATION: http://$ip:8060/\r\nSERVER: Roku/12.0.0 UPnP/1.0\r\n\r\n"
        }
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        return when {
            r.method == "GET" && path == "/query/device-info" -> MockResponse().setBody(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n<serial-number>$SERIAL</serial-number>\n" +
                "<model-name>Roku TV 55R6</model-name>\n<user-device-name>Bedroom Roku</user-device-name>\n" +
                "<wifi-mac>${mac.lowercase()}</wifi-mac>\n<power-mode>${if (state == State.ON) "PowerOn" else "DisplayOff"}</power-mode>\n</device-info>\n")
            r.method == "GET" && path == "/query/apps" -> MockResponse().setBody("<apps>" +
                apps.entries.joinToString("") { "<app id=\"${it.key}\">${it.value}</app>" } + "</apps>")
            r.method == "POST" && path.startsWith("/keypress/") -> {
                val key = URLDecoder.decode(path.removePrefix("/keypress/"), "UTF-8")
                got("keypress $key")
                when {
                    key == "PowerOff" -> state = State.STANDBY
                    key == "PowerOn" -> state = State.ON
                    key.startsWith("Lit_") -> field += key.removePrefix("Lit_")
                    key == "Backspace" -> field = field.dropLast(1)
                    key == "Enter" -> { got("search \"$field\""); field = "" }
                }
                MockResponse()
            }
            r.method == "POST" && path.startsWith("/launch/") -> {
                val app = path.removePrefix("/launch/")
                if (app in apps) { got("launch $app"); MockResponse() } else MockResponse().setResponseCode(404)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private companion object { const val SERIAL = "YJ00RK000004" }
}
