// Stand-in for an LG webOS TV (see README): its WebSocket API on 3000 (plain) and 3001 (TLS),
// register with the Accept prompt and client keys, requests by id, the pointer socket for
// buttons, and Wake-on-LAN.
package stubs

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves a webOS-style WebSocket API at / on 3000 and on 3001 with TLS, plus a pointer socket that
 * only records button names. Register needs a manifest with permissions: a known client key
 * registers at once, otherwise the Accept box is shown and a new key is kept only when accept is
 * true. Requests before that get an error. Each listed ssap URI records what it did through got
 * and may change volume, input or state, but no app opens and no text lands anywhere, and turnOff
 * sets state to OFF about 200 ms later.
 */
class LgTv(ip: String, mac: String) : StandIn("lg", ip, mac) {
    /** Client keys it gave to phones the person accepted. */
    val keys = CopyOnWriteArrayList<String>()
    /** The person at the TV chooses Accept (true) or Decline. */
    @Volatile var accept = true
    @Volatile var volume = 20
    @Volatile var input = "HDMI_1"
    /** Its apps: id to title, as it lists its launch points. */
    val apps = linkedMapOf("netflix" to "Netflix", "youtube.leanback.v4" to "YouTube", "amazon" to "Prime Video",
        "com.hbo.hbomax" to "Max", "com.webos.app.inputpicker" to "Input Picker")
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    override fun reset() {
        super.reset()
        keys.clear(); accept = true; volume = 20; input = "HDMI_1"
    }

    override fun up() {
        http(3000) { answer(it) }
        http(3001, tls = true) { answer(it) }
    }

    override fun down() {
        sockets.clear()
        super.down()
    }

    override fun act(what: String) = when (what) {
        "accept", "decline" -> accept = what == "accept"
        else -> super.act(what)
    }

    private fun answer(r: RecordedRequest): MockResponse = when (r.requestUrl!!.encodedPath) {
        "/" -> MockResponse().withWebSocketUpgrade(Main())
        POINTER -> MockResponse().withWebSocketUpgrade(Pointer())
        else -> MockResponse().setResponseCode(404)
    }

    private inner class Pointer : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val fields = text.lines().filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
            if (fields["type"] == "button") got("button ${fields["name"]}")
        }
    }

    private inner class Main : WebSocketListener() {
        @Volatile private var registered = false

        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val id = m.optString("id")
            val payload = m.optJSONObject("payload") ?: JSONObject()
            fun reply(type: String, body: JSONObject) { webSocket.send(JSONObject().put("type", type).put("id", id).put("payload", body).toString()) }
            fun error(text: String) { webSocket.send(JSONObject().put("type", "error").put("id", id).put("error", text).toString()) }
            if (m.optString("type") == "register") {
                if (payload.optJSONObject("manifest")?.optJSONArray("permissions") == null) return error("400 bad manifest")
                val key = payload.optString("client-key")
                if (key in keys) { registered = true; return reply("registered", JSONObject().put("client-key", key)) }
                reply("response", JSONObject().put("pairingType", "PROMPT").put("returnValue", true))
                show("Accept the phone's request to control this TV? ${if (accept) "Accept" else "Decline"}")
                if (!accept) return error("403 User denied access")
                val given = UUID.randomUUID().toString().replace("-", "").also { keys.add(it) }
                registered = true
                return reply("registered", JSONObject().put("client-key", given))
            }
            if (m.optString("type") != "request" || !registered) return error("401 insufficient permissions")
            val ok = JSONObject().put("returnValue", true)
            when (m.optString("uri").removePrefix("ssap://")) {
                "com.webos.service.networkinput/getPointerInputSocket" -> reply("response", ok.put("socketPath", "ws://$ip:3000$POINTER"))
                "audio/volumeUp" -> { volume++; got("volume up"); reply("response", ok) }
                "audio/volumeDown" -> { volume--; got("volume down"); reply("response", ok) }
                "audio/getVolume" -> reply("response", ok.put("volumeStatus", JSONObject().put("volume", volume)))
                "audio/setVolume" -> { volume = payload.getInt("volume"); got("volume set to $volume"); reply("response", ok) }
                "system.launcher/launch" -> {
                    val app = payload.optString("id")
                    if (app !in apps) return error("404 app not installed")
                    got("launch $app"); reply("response", ok)
                }
                "com.webos.applicationManager/listLaunchPoints" -> reply("response", ok.put("launchPoints",
                    JSONArray(apps.map { JSONObject().put("id", it.key).put("title", it.value) })))
                "tv/switchInput" -> { input = payload.getString("inputId"); got("input $input"); reply("response", ok) }
                "com.webos.service.connectionmanager/getinfo" -> reply("response", ok
                    .put("wifiInfo", JSONObject().put("macAddress", mac.lowercase())).put("wiredInfo", JSONObject().put("macAddress", "")))
                "system/turnOff" -> { got("turn off"); reply("response", ok); Thread { Thread.sleep(200); state = State.OFF }.start() }
                "com.webos.service.ime/insertText" -> { got("insert text \"${payload.getString("text")}\""); reply("response", ok) }
                "com.webos.service.ime/sendEnterKey" -> { got("enter"); reply("response", ok) }
                else -> error("404 no such service or method")
            }
        }
    }

    private companion object { const val POINTER = "/resources/pointer/netinput.pointer.sock" }
}
