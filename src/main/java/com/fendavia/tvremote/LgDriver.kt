/*
 * Drives an LG webOS TV over WebSockets by pairing on a main socket and then exchanging JSON
 * requests whose replies are matched back by id. connect tries each port in turn. openMain
 * registers on that socket and blocks until the TV answers, and openPointer asks the main socket
 * for a second socket's address to carry button presses. request blocks on a per-call latch until
 * onMessage hands it the reply, while fire sends without waiting. The fields main, pointer, ready
 * and pending are shared between caller threads and OkHttp listener threads, and lost or
 * closeQuietly reset them together.
 */
package com.fendavia.tvremote

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * LG webOS over its local WebSocket. One main socket carries pairing and
 * requests; a second, pointer socket carries the buttons.
 */
class LgDriver(ctx: Context, store: TvStore, tv: Tv) : TvDriver(ctx, store, tv) {
    /**
     * Set in openMain before pairing finishes, so a non-null main alone does not mean paired;
     * isConnected also checks ready.
     */
    @Volatile private var main: WebSocket? = null
    @Volatile private var pointer: WebSocket? = null
    /**
     * Becomes true on the "registered" message on the listener thread, and lost and closeQuietly
     * clear it.
     */
    @Volatile private var ready = false
    /**
     * Maps a request id to the callback that wakes its waiting request(); fire() adds no entry.
     */
    private val pending = ConcurrentHashMap<String, (JSONObject) -> Unit>()
    /**
     * Shared by request and fire, so ids run "req_1", "req_2" and so on without repeats.
     */
    private val seq = AtomicInteger(0)

    override fun isConnected() = ready && main != null

    override fun connect(ui: PairingUi) {
        // TLS on 3001 first, plain 3000 as the fallback.
        val targets = listOf("wss://${tv.ip}:3001", "ws://${tv.ip}:3000")
        // A non-final TvException or any other exception moves on to the next URL, and the first
        // success returns.
        for (url in targets) {
            try {
                openMain(url, ui)
                try { openPointer() } catch (_: Exception) { /* buttons reopen the pointer on demand */ }
                // Runs on its own thread because request() can block up to 5 s, and connect should
                // not wait on it.
                Thread { learnMac() }.start()
                return
            } catch (e: TvException) {
                // Clears main and pointer so the next port starts from nothing.
                closeQuietly()
                if (e.final) throw e   // a final error ends the search, no other port is tried
            } catch (e: Exception) { closeQuietly() }
        }
        // Reached only when both URLs failed without a final error.
        throw TvException("Couldn't reach ${tv.name}. Is it on and on the same Wi-Fi?")
    }

    /** The register message, with the signed manifest or an unsigned one asking for input permissions. */
    private fun registerMessage(signed: Boolean): String {
        // The asset is re-read on every call, so the unsigned retry starts from a fresh copy of
        // the payload.
        val text = ctx.assets.open("lg_pairing.json").bufferedReader().use { it.readText() }
        val payload = JSONObject(text)
        // The unsigned variant drops "signed", sets appVersion and adds the two input permissions.
        if (!signed) {
            val m = payload.getJSONObject("manifest")
            m.remove("signed")
            m.put("appVersion", "1.0")
            m.getJSONArray("permissions")
                .put("CONTROL_INPUT_TEXT").put("CONTROL_MOUSE_AND_KEYBOARD")
        }
        // With an empty token, as before the first pairing, no client-key is sent.
        if (tv.token.isNotEmpty()) payload.put("client-key", tv.token)
        return JSONObject().put("type", "register").put("id", "register_0").put("payload", payload)
            .toString()
    }

    private fun openMain(url: String, ui: PairingUi) {
        val done = CountDownLatch(1)
        val err = AtomicReference<Exception?>(null)
        val prompted = AtomicBoolean(false)
        // A plain var captured by the listener, written and read only inside its callbacks.
        var registered = false
        val ws = Net.ws.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // Per socket, so the unsigned retry is sent once; a second error fails the pairing.
            private var signed = true

            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Register with the signed manifest first; an error answer
                // brings the unsigned one.
                webSocket.send(registerMessage(true))
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON are dropped.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (registered) {
                    // After pairing every message answers a pending request.
                    pending.remove(msg.optString("id"))?.invoke(msg)
                    return
                }
                when (msg.optString("type")) {
                    "registered" -> {
                        registered = true
                        ready = true
                        val token = msg.optJSONObject("payload")?.optString("client-key").orEmpty()
                        if (token.isNotEmpty()) {
                            // Stores the client key the TV handed out at pairing.
                            tv.token = token
                            store.update(tv.id) { it.token = token }
                        }
                        done.countDown()
                    }
                    "response" -> {
                        val payload = msg.optJSONObject("payload") ?: JSONObject()
                        // Marks that the TV is showing its accept prompt, which changes the error
                        // and timeout messages.
                        if (payload.optString("pairingType") == "PROMPT") {
                            prompted.set(true)
                            ui.hint(Brands.pairingHint(Brands.LG))
                        }
                    }
                    "error" -> {
                        if (signed) {
                            signed = false
                            webSocket.send(registerMessage(false))
                        } else {
                            // final = true makes connect stop instead of trying the plain port.
                            err.set(TvException(if (prompted.get()) "Accept needed." else "LG denied: ${msg.optString("error")}", final = true))
                            done.countDown()
                        }
                    }
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Closed before pairing finished ends the wait, as a failure does.
                if (registered) { lost(webSocket); return }
                err.set(TvException("Couldn't connect to ${tv.name}."))
                done.countDown()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (registered) { lost(webSocket); return }
                err.set(TvException("Couldn't connect to ${tv.name}."))
                done.countDown()
            }
        })
        // Stored before waiting; if pairing fails, connect's closeQuietly clears it.
        main = ws
        // The 60 s wait leaves the user time to reach the TV and accept the prompt.
        if (!done.await(60, TimeUnit.SECONDS)) {
            ws.cancel()
            throw TvException(if (prompted.get()) "Timed out waiting for you to choose Accept on the TV. Try again." else "The TV didn't answer.", prompted.get())
        }
        // err is filled by an error answer, a close or a failure, and the socket is cancelled
        // before the error is thrown.
        err.get()?.let { ws.cancel(); throw it }
    }

    private fun lost(ws: WebSocket) {
        // The identity check keeps a stale socket that closes late from wiping a newer connection.
        if (main === ws) { ready = false; main = null; pointer?.runCatching { close(1000, null) }; pointer = null; dropped() }
    }

    private fun request(uri: String, payload: JSONObject = JSONObject(), timeoutMs: Long = 5000): JSONObject {
        val ws = main ?: throw TvException("Not connected to the TV.")
        val id = "req_${seq.incrementAndGet()}"
        val done = CountDownLatch(1)
        val result = AtomicReference<JSONObject?>(null)
        pending[id] = { result.set(it); done.countDown() }
        val out = JSONObject().put("id", id).put("type", "request").put("uri", uri).put("payload", payload).toString()
        // A false send means the socket will not take the frame, so the connection is treated as
        // lost.
        if (!ws.send(out)) { pending.remove(id); lost(ws); throw TvException("Lost the connection to the TV.") }
        // Removing the entry on timeout makes a late reply fall through to the discard in
        // onMessage.
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) { pending.remove(id); throw TvException("The TV didn't answer.") }
        val r = result.get() ?: JSONObject()
        // Error replies become exceptions carrying the TV's error text; otherwise the payload, or
        // an empty object, is returned.
        if (r.optString("type") == "error") throw TvException("The TV said: ${r.optString("error")}")
        return r.optJSONObject("payload") ?: JSONObject()
    }

    /**
     * Sends and returns at once; any reply is dropped in onMessage.
     */
    private fun fire(uri: String, payload: JSONObject = JSONObject()) {
        val ws = main ?: throw TvException("Not connected to the TV.")
        val id = "req_${seq.incrementAndGet()}"
        val out = JSONObject().put("id", id).put("type", "request").put("uri", uri).put("payload", payload).toString()
        if (!ws.send(out)) { lost(ws); throw TvException("Lost the connection to the TV.") }
    }

    private fun openPointer() {
        // The address comes through the main socket, so this works only after registration.
        val info = request("ssap://com.webos.service.networkinput/getPointerInputSocket")
        val socketPath = info.optString("socketPath")
        if (socketPath.isEmpty()) throw TvException("The TV didn't open its button channel.")
        val done = CountDownLatch(1)
        val opened = AtomicBoolean(false)
        val ws = Net.ws.newWebSocket(Request.Builder().url(socketPath).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.set(true); done.countDown() }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A later failure clears pointer only if it is still this socket, so button()
                // reopens it on the next press.
                if (pointer === webSocket) pointer = null
                done.countDown()
            }
        })
        // The await result is ignored, because opened alone decides; after 5 s with no open, the
        // socket is cancelled.
        done.await(5, TimeUnit.SECONDS)
        if (!opened.get()) { ws.cancel(); throw TvException("The TV didn't open its button channel.") }
        pointer = ws
    }

    private fun button(name: String) {
        if (pointer == null) openPointer()
        val p = pointer ?: throw TvException("The TV didn't open its button channel.")
        // Frames are "type:button", "name:X" and a blank line. A failed send reopens the pointer
        // and retries once, and a second failure throws.
        if (!p.send("type:button\nname:$name\n\n")) { pointer = null; openPointer(); if (pointer?.send("type:button\nname:$name\n\n") != true) throw TvException("Lost the connection to the TV.") }
    }

    private fun learnMac() {
        try {
            val info = request("ssap://com.webos.service.connectionmanager/getinfo")
            // wiredInfo is checked before wifiInfo, and the first non-blank macAddress wins.
            val mac = listOf("wiredInfo", "wifiInfo").firstNotNullOfOrNull { info.optJSONObject(it)?.optString("macAddress")?.takeIf { m -> m.isNotBlank() } }
            // Fills the MAC only when none is stored; an already known MAC is never overwritten.
            if (!mac.isNullOrBlank() && tv.mac.isBlank()) { tv.mac = mac; store.update(tv.id) { it.mac = mac } }
        } catch (_: Exception) { }
    }

    override fun sendKey(key: String) {
        // Volume and source go over the main socket, and every other key goes through the pointer.
        // For example, KEY_HOME maps to the "HOME" button.
        when (key) {
            "KEY_VOLUP" -> { fire("ssap://audio/volumeUp"); return }
            "KEY_VOLDOWN" -> { fire("ssap://audio/volumeDown"); return }
            "KEY_SOURCE" -> { fire("ssap://system.launcher/launch", JSONObject().put("id", "com.webos.app.inputpicker")); return }
        }
        val name = BUTTONS[key] ?: unsupported()
        button(name)
    }

    override fun launchApp(app: String) {
        val a = Apps.get(app)
        var id = a.lg
        // Prefer the id this TV itself reports, fall back to the known one.
        try {
            // Only a TvException is swallowed, which leaves id at a.lg; other exceptions
            // propagate.
            val lps = request("ssap://com.webos.applicationManager/listLaunchPoints", timeoutMs = 6000)
            val arr = lps.optJSONArray("launchPoints")
            if (arr != null) {
                val list = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
                // Builds (id, title) pairs, skipping launch points with an empty id.
                val points = list.map { it.optString("id") to it.optString("title") }.filter { it.first.isNotEmpty() }
                a.pick(points)?.let { id = it }
            }
        } catch (_: TvException) { }
        request("ssap://system.launcher/launch", JSONObject().put("id", id ?: Apps.missing(a, tv)), timeoutMs = 8000)
    }

    override fun setInput(input: String) {
        // For example, "hdmi2" becomes "HDMI_2"; any input outside hdmi1 to hdmi4 throws.
        val id = when (input) { "hdmi1" -> "HDMI_1"; "hdmi2" -> "HDMI_2"; "hdmi3" -> "HDMI_3"; "hdmi4" -> "HDMI_4"; else -> null }
            ?: throw TvException("I can switch ${tv.name} to HDMI 1 to 4.")
        request("ssap://tv/switchInput", JSONObject().put("inputId", id), timeoutMs = 6000)
    }

    override fun volume(): Int? = try {
        val r = request("ssap://audio/getVolume")
        (r.takeIf { it.has("volume") } ?: r.optJSONObject("volumeStatus"))?.optInt("volume", -1)?.takeIf { it >= 0 }
    } catch (_: TvException) { null }

    override fun setVolume(level: Int) {
        // Out-of-range levels are clamped, so 150 becomes 100 and -5 becomes 0.
        request("ssap://audio/setVolume", JSONObject().put("volume", level.coerceIn(0, 100)))
    }

    /**
     * Sent with fire, so nothing waits for the TV to confirm.
     */
    override fun powerOff() { fire("ssap://system/turnOff") }

    /**
     * Closes the pointer before the main socket with the normal closure code 1000, and ignores
     * errors from either close.
     */
    private fun closeQuietly() { ready = false; pointer?.runCatching { close(1000, null) }; main?.runCatching { close(1000, null) }; pointer = null; main = null }

    override fun close() = closeQuietly()

    /**
     * replace is true, so the whole text is sent on every call.
     */
    override fun setText(previous: String, text: String) { fire("ssap://com.webos.service.ime/insertText", JSONObject().put("text", text).put("replace", true)) }

    override fun submitText() { fire("ssap://com.webos.service.ime/sendEnterKey") }

    companion object {
        private val BUTTONS = linkedMapOf(
            "KEY_0" to "0", "KEY_1" to "1", "KEY_2" to "2", "KEY_3" to "3", "KEY_4" to "4",
            "KEY_5" to "5", "KEY_6" to "6", "KEY_7" to "7", "KEY_8" to "8", "KEY_9" to "9",
            "KEY_GUIDE" to "GUIDE", "KEY_UP" to "UP", "KEY_DOWN" to "DOWN",
            "KEY_LEFT" to "LEFT", "KEY_RIGHT" to "RIGHT", "KEY_ENTER" to "ENTER",
            "KEY_RETURN" to "BACK", "KEY_HOME" to "HOME", "KEY_MENU" to "MENU",
            "KEY_MUTE" to "MUTE", "KEY_INFO" to "INFO", "KEY_CHUP" to "CHANNELUP",
            "KEY_CHDOWN" to "CHANNELDOWN", "KEY_REWIND" to "REWIND", "KEY_PLAY" to "PLAY",
            "KEY_PAUSE" to "PAUSE", "KEY_FF" to "FASTFORWARD",
        )
        /**
         * The button names plus the three keys that sendKey handles over the main socket.
         */
        val KEYS = BUTTONS.keys + setOf("KEY_VOLUP", "KEY_VOLDOWN", "KEY_SOURCE")
    }
}
