/*
 * Drives a TV over a WebSocket remote-control channel. Each connection attempt blocks until the TV
 * confirms the channel or reports a failure, trying the secure endpoint with any saved token
 * before the plain one. The shared socket field is the live connection: keys, inputs, text and the
 * app-launch fallback all send JSON over it, and lost clears it when a send fails or the listener
 * sees that socket close. Power-off is confirmed by polling the TV's reported state through
 * Discovery. Volume uses a separate SOAP endpoint and falls back to the base class when that call
 * fails.
 */
package com.fendavia.tvremote

import android.content.Context
import android.util.Base64
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Remote control over the Samsung remote-control WebSocket channel (port 8001/8002). Pairs by
 *  showing a prompt on the TV itself; the token it returns is stored for later connections. Also
 *  handles power off with verification, launching apps over HTTP, and SOAP volume. */
class SamsungDriver(ctx: Context, store: TvStore, tv: Tv) : TvDriver(ctx, store, tv) {

    @Volatile private var socket: WebSocket? = null
    /**
     * True from the first setText until submitText, so the text-start broadcast goes out once per
     * typing session.
     */
    @Volatile private var textStarted = false

    override fun isConnected(): Boolean = socket != null

    override fun connect(ui: PairingUi) {
        // Returns early while connected, so a repeated call never opens a second channel.
        if (socket != null) return
        socket = try {
            open(true)                                     // secure port first, with the saved token
        } catch (e: TvException) {
            // open passes opened.get() as this flag on a close or timeout. Once the TV has
            // answered, the error propagates instead of being retried on the plain port.
            if (e.final) throw e                           // final errors are not retried on the plain port
            openPlain()
        } catch (e: Exception) {
            openPlain()
        }
    }

    /** Plain-port fallback; surfaces a clear reachability message on failure. */
    private fun openPlain(): WebSocket = try {
        open(false)
    } catch (e: TvException) {
        if (e.final) throw e
        // Non-final failures on the plain port swap the low-level detail for one reachability
        // message.
        throw TvException("Couldn't reach ${tv.name}. Is it on and on the same Wi-Fi?")
    } catch (e: Exception) {
        throw TvException("Couldn't reach ${tv.name}. Is it on and on the same Wi-Fi?")
    }

    /** One connection attempt. Blocks until paired (the user presses Allow on the TV) or fails. */
    private fun open(secure: Boolean): WebSocket {
        // Whichever event arrives first (connect, unauthorized, timeOut, failure or an early
        // close) counts the latch down. The compareAndSet calls on failure keep only the first
        // reason.
        val latch = CountDownLatch(1)
        val ready = AtomicReference<WebSocket?>(null)
        val failure = AtomicReference<Exception?>(null)
        val opened = AtomicBoolean(false)
        // The name is Base64-encoded and then URL-encoded, because Base64 output can contain +, /
        // and = characters.
        val name = URLEncoder.encode(Base64.encodeToString(REMOTE_NAME.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), "UTF-8")
        var url = if (secure) "wss://${tv.ip}:8002" else "ws://${tv.ip}:8001"
        url += "/api/v2/channels/samsung.remote.control?name=$name"
        // The token goes only to the secure port, and only once one has been saved.
        if (secure && tv.token.isNotEmpty()) url += "&token=${tv.token}"
        val ws = Net.ws.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.set(true) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = try { JSONObject(text) } catch (e: Exception) { return }
                when (m.optString("event")) {
                    "ms.channel.connect" -> {
                        val tok = m.optJSONObject("data")?.optString("token") ?: ""
                        // A new token is written to the in-memory tv and to the store, so the next
                        // secure attempt appends it to the URL.
                        if (tok.isNotEmpty() && tok != tv.token) { tv.token = tok; store.update(tv.id) { t -> t.token = tok } }
                        // Only the first connect event publishes the socket and releases the
                        // waiter; later ones can still refresh the token.
                        if (ready.compareAndSet(null, webSocket)) latch.countDown()
                    }
                    "ms.channel.unauthorized" -> {
                        failure.compareAndSet(null, TvException("The TV blocked this phone. On the TV open Settings > General > External Device Manager > Device Connection Manager > Device List, allow this phone, then try again."))
                        latch.countDown()
                    }
                    "ms.channel.timeOut" -> {
                        failure.compareAndSet(null, TvException("Allow wasn't pressed on the TV in time. Try again and choose Allow on the TV."))
                        latch.countDown()
                    }
                    "ms.remote.imeStart" -> keyboardShown()
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Before the channel is ready, a failure ends the attempt as non-final, which lets
                // connect fall back to the plain port. After that it is treated as a dropped
                // connection.
                if (ready.get() == null) { failure.compareAndSet(null, TvException(t.message ?: "Connection failed", false)); latch.countDown() }
                else lost(webSocket)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                // An early close counts as final only if the socket had opened, meaning the TV was
                // reached and then refused.
                if (ready.get() == null) { failure.compareAndSet(null, TvException("The TV closed the connection.", opened.get())); latch.countDown() }
                else lost(webSocket)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (ready.get() != null) lost(webSocket) }
        })
        // The 35-second wait leaves time for the user to press Allow. If onOpen fired, the TV was
        // reached and the timeout means Allow wasn't chosen.
        if (!latch.await(35, TimeUnit.SECONDS)) {
            ws.cancel()
            throw TvException(if (opened.get()) "Timed out waiting for Allow. Choose Allow on the TV screen, then try again."
                              else "The TV didn't answer.", opened.get())
        }
        // A recorded failure wins over a ready socket, and the socket is cancelled before the
        // error is thrown.
        failure.get()?.let { ws.cancel(); throw it }
        return ready.get() ?: throw TvException("Connection failed", false)
    }

    /**
     * The identity check stops callbacks from an older or closed socket from clearing a newer
     * connection.
     */
    fun lost(ws: WebSocket) { if (socket === ws) { socket = null; dropped() } }

    override fun sendKey(key: String) = sendCmd("Click", key)

    /** Hold-to-talk: Press KEY_BT_VOICE on down, Release it on up. */
    override fun voiceKey(down: Boolean) { sendCmd(if (down) "Press" else "Release", "KEY_BT_VOICE") }

    private fun sendCmd(cmd: String, key: String) {
        val ws = socket ?: throw TvException("Not connected to the TV.")
        val msg = JSONObject().put("method", "ms.remote.control").put("params", JSONObject()
            .put("Cmd", cmd).put("DataOfCmd", key).put("Option", "false").put("TypeOfRemote", "SendRemoteKey"))
        // OkHttp's send returns false when the socket is closing or closed, so the connection is
        // dropped at once.
        if (!ws.send(msg.toString())) { lost(ws); throw TvException("Lost the connection to the TV. Try again.") }
    }

    private fun hold(key: String, ms: Long) {
        sendCmd("Press", key); Thread.sleep(ms)
        // Release errors are ignored so hold always returns after its sleep, even if the socket
        // went away meanwhile.
        try { sendCmd("Release", key) } catch (e: Exception) {}
    }

    /** Polls the TV's reported power state for up to totalMs; true once it is no longer on. */
    private fun turnedOff(totalMs: Long): Boolean {
        val end = System.currentTimeMillis() + totalMs
        while (System.currentTimeMillis() < end) {
            Thread.sleep(500)
            val info = Discovery.samsungInfo(tv.ip, 1200) ?: return true   // stopped answering
            val state = info.optJSONObject("device")?.optString("PowerState") ?: ""
            // Any state other than "on" (case-insensitive), including a missing one, counts as
            // off. Each poll sleeps 500 ms, so a totalMs of 3500 allows at most seven polls.
            if (state.isEmpty() || !state.equals("on", true)) return true
        }
        return false
    }

    override fun launchApp(app: String) {
        val entry = Apps.get(app)
        if (entry.samsung.isEmpty()) Apps.missing(entry, tv)
        for (id in entry.samsung) {
            try {
                // Ids are tried in order. The first 2xx reply ends the launch, while exceptions
                // and other codes move on to the next id.
                val code = Net.send("POST", "http://${tv.ip}:8001/api/v2/applications/$id", timeout = 2500).first
                if (code in 200..299) return
            } catch (_: Exception) {}
        }
        // Fall back to asking the TV to launch the app over the open socket
        val ws = socket ?: throw TvException("Not connected to the TV.")
        // The socket fallback asks only for the first id.
        val msg = JSONObject().put("method", "ms.channel.emit").put("params", JSONObject()
            .put("event", "ed.apps.launch").put("to", "host")
            .put("data", JSONObject().put("appId", entry.samsung.first()).put("action_type", "DEEP_LINK")))
        if (!ws.send(msg.toString())) { lost(ws); throw TvException("Lost the connection to the TV. Try again.") }
    }

    override fun setInput(input: String) = when (input) {
        "tv" -> sendCmd("Click", "KEY_TV")
        "hdmi1" -> sendCmd("Click", "KEY_HDMI1")
        "hdmi2" -> sendCmd("Click", "KEY_HDMI2")
        "hdmi3" -> sendCmd("Click", "KEY_HDMI3")
        "hdmi4" -> sendCmd("Click", "KEY_HDMI4")
        else -> throw TvException("I can switch to HDMI 1 to 4 or to live TV.")
    }

    /** UPnP RenderingControl SOAP on port 9197. Null when the call fails or is refused. */
    private fun volumeCall(action: String, body: String): String? {
        val xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action " +
            "xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\"><InstanceID>0</InstanceID><Channel>Master</Channel>" +
            "$body</u:$action></s:Body></s:Envelope>"
        val resp = Net.soap("http://${tv.ip}:9197/upnp/control/RenderingControl1",
            "urn:schemas-upnp-org:service:RenderingControl:1#$action", xml) ?: return null
        val code = resp.first
        // A non-2xx code is treated the same as no response.
        return if (code in 200..299) resp.second else null
    }

    override fun volume(): Int? {
        val body = volumeCall("GetVolume", "") ?: return null
        // Takes the first CurrentVolume number in the reply, or null when it is absent or not an
        // integer.
        return Regex("<CurrentVolume>(\\d+)</CurrentVolume>").find(body)?.groupValues?.get(1)?.toIntOrNull()
    }

    override fun setVolume(level: Int) {
        // The level is clamped for SOAP (130 becomes 100), but the base-class fallback receives
        // the original value.
        val v = level.coerceIn(0, 100)
        if (volumeCall("SetVolume", "<DesiredVolume>$v</DesiredVolume>") == null) super.setVolume(level)
    }

    override fun powerOff() {
        // KEY_POWER first; if the TV stays on, hold KEY_POWER for 3 s, then try KEY_POWEROFF.
        // Each step is checked against the TV's reported power state.
        sendKey("KEY_POWER")
        if (turnedOff(3500)) return
        // lost may have cleared the socket during polling. The check keeps hold's Press from
        // throwing, so the later polls still run.
        if (socket != null) hold("KEY_POWER", 3000)
        if (turnedOff(4000)) return
        if (socket != null) {
            // A send error here is ignored so the final state check still decides the outcome.
            try { sendKey("KEY_POWEROFF") } catch (e: Exception) {}
            if (turnedOff(3000)) return
        }
        throw TvException("${tv.name} didn't turn off from the phone. Use the TV's own remote for now.")
    }

    override fun setText(previous: String, text: String) {
        val ws = socket ?: throw TvException("Not connected to the TV.")
        if (!textStarted) {
            val start = JSONObject().put("method", "ms.channel.emit").put("params", JSONObject()
                .put("event", "custom.remote.textReceived").put("to", "broadcast"))
            // The start broadcast's send result is not checked; only the text message below can
            // report a lost connection.
            ws.send(start.toString())
            textStarted = true
        }
        // The whole text is sent as Base64 on every call, not as a difference from the previous
        // text.
        val msg = JSONObject().put("method", "ms.remote.control").put("params", JSONObject()
            .put("Cmd", Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            .put("DataOfCmd", "base64").put("TypeOfRemote", "SendInputString"))
        if (!ws.send(msg.toString())) { lost(ws); throw TvException("Lost the connection to the TV. Try again.") }
    }

    override fun submitText() {
        val ws = socket ?: throw TvException("Not connected to the TV.")
        ws.send(JSONObject().put("method", "ms.remote.control").put("params", JSONObject().put("TypeOfRemote", "SendInputEnd")).toString())
        // Clearing the flag makes the next setText send the start broadcast again.
        textStarted = false
    }

    /**
     * Clearing socket before closing means the listener's lost calls for this socket find a
     * mismatch and skip dropped.
     */
    override fun close() { val ws = socket; socket = null; try { ws?.close(1000, null) } catch (e: Exception) {} }

    companion object { const val REMOTE_NAME = "Phone Remote" }
}
