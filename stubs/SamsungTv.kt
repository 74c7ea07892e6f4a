// Stand-in for a Samsung TV (see README): its REST API and remote-control WebSocket on 8001
// (plain) and 8002 (TLS), UPnP RenderingControl volume on 9197, and Wake-on-LAN.
package stubs

import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class SamsungTv(ip: String, mac: String) : StandIn("samsung", ip, mac) {
    val name = "Living Room TV"
    val id = "uuid:0f3b9a52-samsung-$ip"
    /** Tokens it gave to phones it let in. */
    val tokens = CopyOnWriteArrayList<String>()
    /** The person at the TV chooses Allow (true) or Deny. */
    @Volatile var allow = true
    @Volatile var volume = 12
    val apps = setOf("3201907018807", "111299001912", "3201910019365")
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    override fun reset() {
        super.reset()
        tokens.clear(); allow = true; volume = 12
    }

    override fun up() {
        http(8001) { answer(it) }
        http(8002, tls = true) { answer(it) }
        http(9197) { soap(it) }
    }

    override fun down() {
        sockets.clear()
        super.down()
    }

    /** The TV opened a text field: the phone is told to show its keyboard. */
    fun raiseKeyboard() = sockets.forEach { it.send(JSONObject().put("event", "ms.remote.imeStart").toString()) }

    override fun act(what: String) = when (what) {
        "keyboard" -> raiseKeyboard()
        "allow", "deny" -> allow = what == "allow"
        else -> super.act(what)
    }

    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.requestUrl?.encodedPath.orEmpty()
        return when {
            r.method == "GET" && path == "/api/v2/" -> MockResponse().setBody(JSONObject()
                .put("id", id).put("name", name).put("device", JSONObject()
                    .put("id", id).put("name", name).put("wifiMac", mac).put("modelName", "QN55Q60")
                    .put("PowerState", if (state == State.ON) "on" else "standby")).toString())
            path == "/api/v2/channels/samsung.remote.control" ->
                MockResponse().withWebSocketUpgrade(Remote(r.requestUrl!!.queryParameter("token"), r.requestUrl!!.isHttps,
                    String(Base64.getDecoder().decode(r.requestUrl!!.queryParameter("name").orEmpty()))))
            r.method == "POST" && path.startsWith("/api/v2/applications/") -> {
                val app = path.substringAfterLast('/')
                if (app in apps) { got("open app $app"); MockResponse() } else MockResponse().setResponseCode(404)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private inner class Remote(val token: String?, val secure: Boolean, val phone: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val known = secure && token != null && token in tokens
            if (!known) {
                show("Allow \"$phone\" to control this TV? ${if (allow) "Allow" else "Deny"}")
                if (!allow) {
                    webSocket.send(JSONObject().put("event", "ms.channel.unauthorized").toString())
                    return
                }
            }
            val given = if (known) token!! else (100000 + tokens.size).toString().also { tokens.add(it) }
            sockets.add(webSocket)
            webSocket.send(JSONObject().put("event", "ms.channel.connect")
                .put("data", JSONObject().put("id", UUID.randomUUID().toString()).put("token", given)).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val p = m.optJSONObject("params") ?: JSONObject()
            when (m.optString("method")) {
                "ms.remote.control" -> when (p.optString("TypeOfRemote")) {
                    "SendRemoteKey" -> {
                        val key = p.optString("DataOfCmd")
                        got("${p.optString("Cmd")} $key")
                        if (key == "KEY_POWER" && p.optString("Cmd") != "Release") {
                            state = if (state == State.ON) State.STANDBY else State.ON
                        }
                    }
                    "SendInputString" -> got("text \"${String(Base64.getDecoder().decode(p.optString("Cmd")))}\"")
                    "SendInputEnd" -> got("text done")
                }
                "ms.channel.emit" -> got("emit ${p.optString("event")} ${p.opt("data") ?: ""}".trim())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    private fun soap(r: RecordedRequest): MockResponse {
        val action = r.getHeader("SOAPACTION").orEmpty().substringAfter('#').trim('"')
        val body = r.body.readUtf8()
        // GetVolume and SetVolume here ignore the InstanceID and Channel arguments that UPnP
        // RenderingControl passes, and any other action gets a bare 500 with no SOAP fault body,
        // where the standard answers a control error with a UPnPError fault.
        val reply = when (action) {
            "GetVolume" -> "<CurrentVolume>$volume</CurrentVolume>"
            "SetVolume" -> {
                // A SetVolume body without a numeric DesiredVolume makes this throw, so StandIn's
                // dispatcher answers 500 with the exception text instead of a SOAP fault.
                volume = Regex("<DesiredVolume>(\\d+)</DesiredVolume>").find(body)!!.groupValues[1].toInt()
                got("volume set to $volume")
                ""
            }
            else -> return MockResponse().setResponseCode(500)
        }
        return MockResponse().setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<s:Body><u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">$reply" +
            "</u:${action}Response></s:Body></s:Envelope>")
    }
}
