package com.fendavia.tvremote

import android.content.Context
import java.net.URLEncoder

/** Roku's External Control Protocol: plain HTTP on port 8060, no pairing. */
class RokuDriver(ctx: Context, store: TvStore, tv: Tv) : TvDriver(ctx, store, tv) {

    @Volatile private var ok = false

    override fun isConnected() = ok

    override fun connect(ui: PairingUi) {
        Discovery.rokuInfo(tv.ip, 3000)
            ?: throw TvException("Couldn't reach ${tv.name}. Is it on and on the same Wi-Fi?")
        ok = true
    }

    private fun post(path: String): Int {
        val r = try { Net.send("POST", "http://${tv.ip}:8060/$path") }
                catch (e: Exception) { ok = false; dropped(); throw TvException("Lost the connection to ${tv.name}. Is it still on?") }
        return r.first
    }

    override fun sendKey(key: String) {
        post("keypress/${KEYS[key] ?: unsupported()}")
    }

    override fun launchApp(app: String) {
        val a = Apps.get(app)
        val id = a.roku ?: Apps.missing(a, tv)
        if (post("launch/$id") !in 200..299) Apps.missing(a, tv)
    }

    override fun powerOff() { post("keypress/PowerOff") }

    override fun setText(previous: String, text: String) {
        val (backspaces, add) = Brands.textDiff(previous, text)
        repeat(backspaces) { post("keypress/Backspace") }
        for (ch in add) post("keypress/Lit_${URLEncoder.encode(ch.toString(), "UTF-8").replace("+", "%20")}")
    }

    override fun submitText() { post("keypress/Enter") }

    override fun close() { ok = false }

    companion object {
        /** The app's key names to Roku's. */
        val KEYS: Map<String, String> = linkedMapOf(
            "KEY_0" to "Lit_0", "KEY_1" to "Lit_1", "KEY_2" to "Lit_2", "KEY_3" to "Lit_3",
            "KEY_4" to "Lit_4", "KEY_5" to "Lit_5", "KEY_6" to "Lit_6", "KEY_7" to "Lit_7",
            "KEY_8" to "Lit_8", "KEY_9" to "Lit_9",
            "KEY_UP" to "Up", "KEY_DOWN" to "Down", "KEY_LEFT" to "Left", "KEY_RIGHT" to "Right",
            "KEY_ENTER" to "Select", "KEY_RETURN" to "Back", "KEY_HOME" to "Home", "KEY_INFO" to "Info",
            "KEY_VOLUP" to "VolumeUp", "KEY_VOLDOWN" to "VolumeDown", "KEY_MUTE" to "VolumeMute",
            "KEY_CHUP" to "ChannelUp", "KEY_CHDOWN" to "ChannelDown",
            "KEY_REWIND" to "Rev", "KEY_PLAY" to "Play", "KEY_PAUSE" to "Play", "KEY_FF" to "Fwd",
        )
    }
}
