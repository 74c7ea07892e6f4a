package com.fendavia.tvremote

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Executes one action on a TV, off the main thread, with no pairing dialog
 * available (pairing prompts are answered with nothing).
 *
 * Owns its own live connection, shared across actions so a quick sequence of
 * commands reuses one link instead of reconnecting.
 *
 * Everything runs on a single worker thread and only one action runs at a
 * time.
 *
 * The connection is torn down a while after the last command.
 */
object Remote {

    // Runs one action at a time, off the main thread.
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Any pairing prompt during connect gets no code back.
     */
    private val ui = object : PairingUi {
        override fun hint(message: String) = Unit
        override fun askCode(title: String, message: String, hex: Boolean, length: Int): String? = null
    }

    private var host: DriverHost? = null
    private var paused = false

    /**
     * Queue a request on the worker thread. [done] receives whether it
     * succeeded and a sentence describing the result.
     */
    fun submit(context: Context, request: Bundle, done: (Boolean, String) -> Unit) {
        // The queued task holds the application context rather than the caller's.
        val appContext = context.applicationContext
        worker.execute {
            // Keep the link open while this request runs.
            main.removeCallbacks(rest)
            val (ok, speech) = try {
                true to run(appContext, request)
            } catch (e: TvException) {
                false to (e.message ?: "The TV didn't respond.")
            } catch (e: Exception) {
                false to "The TV didn't respond. Make sure it's on and on the same Wi-Fi as this phone."
            }
            main.postDelayed(rest,RestAfterMs)
            try {
                // The callback runs on the worker thread, not the main thread.
                done(ok, speech)
            } catch (e: Exception) {
                // A failing callback must not break the worker.
            }
        }
    }

    /** Close a link that has had nothing to do for [RestAfterMs]. */
    private val rest = Runnable {
        // Closing runs on the worker, so it never overlaps a command that is using the link.
        worker.execute {
            host?.close()
        }
    }

    /** How long the link stays open after the last command. */
    private const val RestAfterMs = 90_000L

    fun command(name: String) = Bundle().apply { putString("command", name) }

    /**
     * Run one action. Returns a short sentence describing the result.
     * Runs on the worker thread.
     */
    private fun run(ctx: Context, request: Bundle): String {
        val store = TvStore(ctx)
        val h = host ?: DriverHost(ctx, store, object : DriverHost.Listener {
            override fun onConnected(tv: Tv) = Unit
            override fun onDropped(tvId: String) = Unit
            override fun onKeyboard() = Unit
        }).also { host = it }

        // Normalises spoken commands: " Volume Up" becomes "volume_up".
        val action = request.getString("command").orEmpty().trim().lowercase().replace(' ', '_')
        val tvs = store.all()
        if (tvs.isEmpty()) {
            throw TvException("No TV is saved yet. Open the TV Remote app and add your TV first.")
        }

        // "list" and "export" need neither Wi-Fi nor a chosen TV.
        if (action == "list") {
            return "Saved TVs: ${tvs.joinToString(", ") { "${it.name} (${Brands.label(it.brand)})" }}."
        }
        if (action == "export") {
            val tvArray = JSONArray().apply {
                tvs.forEach { tv ->
                    put(JSONObject()
                        .put("name", tv.name).put("brand", tv.brand)
                        .put("ip", tv.ip).put("mac", tv.mac))
                }
            }
            return tvArray.toString()
        }

        val tv = pick(store, tvs, request.getString("tv").orEmpty())
        if (Discovery.wifiNetwork(ctx) == null) {
            throw TvException("This phone isn't on Wi-Fi. It has to be on the same Wi-Fi as the TV.")
        }
        Discovery.bindToWifi(ctx)

        when (action) {
            "status" -> {
                if (isOn(h, tv)) {
                    // A failed volume read still reports the TV as on.
                    val volume = try { connected(h, tv).volume() } catch (e: Exception) { null }
                    return "${tv.name} is on.${volume?.let { " The volume is $it." }.orEmpty()}"
                }
                return if (Brands.probe(tv) == Power.STANDBY)
                    "${tv.name} is off (asleep)."
                else
                    "${tv.name} is off or not on this Wi-Fi."
            }

            "volume" -> {
                val level = request.getInt("level", -1)
                val driver = connected(h, tv)
                if (level >= 0) {
                    // Out-of-range levels are clamped, so 150 sets 100. A missing or negative
                    // level reads the volume instead.
                    driver.setVolume(level.coerceIn(0, 100))
                    return "Set the volume on ${tv.name} to ${level.coerceIn(0, 100)}."
                }
                return "The volume on ${tv.name} is ${driver.volume() ?: throw TvException("${tv.name} doesn't report its volume to the phone.")}."
            }

            "type" -> {
                // Typed text is capped at 120 characters.
                val text = request.getString("text").orEmpty().take(120)
                if (text.isBlank()) throw TvException("What should I type on the TV?")
                val driver = connected(h, tv)
                driver.setText("", text)
                if (request.getBoolean("submit", true)) {
                    Thread.sleep(400)
                    driver.submitText()
                }
                return "Typed \"$text\" on ${tv.name}."
            }

            "power" -> return if (isOn(h, tv)) powerOff(h, tv) else powerOn(ctx, store, h, tv)
            "on" -> return powerOn(ctx, store, h, tv)
            "off" -> return powerOff(h, tv)

            "channel" -> {
                // Non-digits are dropped and at most 4 digits are kept, so "12-1" becomes "121".
                val number = request.getString("number").orEmpty().filter(Char::isDigit).take(4)
                if (number.isBlank()) throw TvException("Which channel number?")
                val driver = connected(h, tv)
                for (digit in number) {
                    press(driver, tv, "KEY_$digit")
                    Thread.sleep(350)
                }
                press(driver, tv, "KEY_ENTER")
                return "Changed ${tv.name} to channel $number."
            }

            "app" -> {
                val app = Apps.find(request.getString("app").orEmpty())
                    ?: throw TvException("I don't know that app. I can open ${Apps.names()}.")
                connected(h, tv).launchApp(app.id)
                return "Opened ${app.label} on ${tv.name}."
            }

            "input" -> {
                val input = inputName(request.getString("input").orEmpty())
                connected(h, tv).setInput(input)
                // The last character of "hdmiN" is the port digit.
                return "Switched ${tv.name} to ${if (input == "tv") "live TV" else "HDMI ${input.last()}"}."
            }

            "play_pause" -> {
                val driver = connected(h, tv)
                // The pause state is tracked only here, never read from the TV, so it can drift if
                // the TV is paused some other way. Explicit play and pause presses below keep it
                // in step.
                paused = !paused
                press(driver, tv, if (paused) "KEY_PAUSE" else "KEY_PLAY")
                return if (paused) "Paused ${tv.name}." else "Playing on ${tv.name}."
            }
        }

        // Only actions not handled by the when above reach here, because every branch there
        // returns or throws.
        val key = KEYS[action] ?: throw TvException("I don't know the TV button \"$action\".")
        // A missing, zero or negative step count becomes 1. Volume steps are capped at 20 and all
        // other keys at 10.
        val steps = request.getInt("steps", 1).coerceIn(1, if (action.startsWith("volume")) 20 else 10)
        val driver = connected(h, tv)
        repeat(steps) {
            press(driver, tv, key)
            // There is no pause after the last press.
            if (it < steps - 1) Thread.sleep(250)
        }
        if (action == "pause") paused = true
        if (action == "play") paused = false
        return "Pressed ${action.replace('_', ' ')}${if (steps > 1) " $steps times" else ""} on ${tv.name}."
    }

    /**
     * With one saved TV, always that TV (whatever it is called, or if no name was
     * given at all). With several, the name wins; with no name given, the last
     * TV used, else the first one.
     */
    private fun pick(store: TvStore, tvs: List<Tv>, said: String): Tv {
        // "The Bedroom TV" becomes "bedroom". A bare "tv" survives the suffix strip and is then
        // treated as no name.
        val wanted = said.trim().lowercase()
            .removePrefix("the ")
            .removeSuffix(" tv")
            .trim()
        if (wanted.isNotEmpty() && wanted != "tv") {
            tvs.firstOrNull { it.name.lowercase() == wanted }?.let { return it }
            // A substring match in either direction, taking the first saved TV that fits.
            tvs.firstOrNull { wanted in it.name.lowercase() || it.name.lowercase() in wanted }
                ?.let { return it }
            // With a single saved TV, an unmatched name still falls back to that TV.
            if (tvs.size > 1) {
                throw TvException("I couldn't find a TV called \"$said\". Saved TVs: ${tvs.joinToString(", ") { it.name }}.")
            }
        }
        store.lastId?.let { id -> tvs.firstOrNull { it.id == id }?.let { return it } }
        return tvs.first()
    }

    /** "HDMI 2", "input 3", "4" become "hdmi2" etc.; "live tv", "antenna" and the like become "tv". */
    private fun inputName(said: String): String {
        val w = said.lowercase().replace(" ", "").replace("-", "").replace("_", "")
        // "HDMI-2" becomes "hdmi2" and "3" becomes "hdmi3". Numbers outside 1 to 4 are rejected.
        Regex("^(?:hdmi|input)?([1-4])$").find(w)?.let { return "hdmi${it.groupValues[1]}" }
        return if (w in setOf("tv", "livetv", "antenna", "cable", "tuner", "air")) "tv"
        else throw TvException("Which input? I can switch to HDMI 1, 2, 3 or 4, or to live TV.")
    }

    /**
     * A live link counts as on without probing.
     */
    private fun isOn(host: DriverHost, tv: Tv): Boolean =
        host.isConnected(tv.id) || Brands.probe(tv) == Power.ON

    private fun connected(host: DriverHost, tv: Tv): TvDriver {
        // These brands cannot connect without a stored pairing token. Other brands go straight to
        // connecting.
        if (tv.token.isEmpty() && tv.brand in setOf("lg", "vizio", "androidtv", "firetv")) {
            throw TvException("${tv.name} hasn't been paired yet. Open the TV Remote app once and connect to it there.")
        }
        if (!host.isConnected(tv.id)) {
            // Only OFF stops here; a TV in standby still gets a connect attempt.
            if (Brands.probe(tv) == Power.OFF) {
                throw TvException("${tv.name} isn't responding. Is it on, and is this phone on the same Wi-Fi?")
            }
            host.connect(tv, ui)
        }
        return host.active(tv.id)
    }

    private fun press(driver: TvDriver, tv: Tv, key: String) {
        if (key !in Brands.keys(tv.brand)) {
            throw TvException("${tv.name} doesn't have that button.")
        }
        driver.sendKey(key)
    }

    private fun powerOff(host: DriverHost, tv: Tv): String {
        if (!isOn(host, tv)) return "${tv.name} is already off."
        val driver = connected(host, tv)
        driver.powerOff()
        // For toggle-only TVs the link is kept open, since the result cannot be confirmed.
        if (driver.powerToggles) {
            return "Pressed power on ${tv.name}. This TV can't report whether it is on, so the button switches it either way."
        }
        // Waits briefly after the power-off command before closing the link.
        Thread.sleep(800)
        host.close()
        return "${tv.name} is turning off."
    }

    // How long powerOn waits for the TV to come on.
    private const val WAKE_BUDGET_MS = 25_000L

    private fun powerOn(ctx: Context, store: TvStore, host: DriverHost, tv: Tv): String {
        val power = Brands.probe(tv)
        if (power == Power.ON || host.isConnected(tv.id)) {
            return "${tv.name} is already on."
        }
        // With no MAC a TV that is OFF has no wake path. A TV in standby can still try its brand
        // wake.
        if (tv.mac.isBlank() && power == Power.OFF) {
            throw TvException(
                "${tv.name} can't be turned on from the phone yet: it has no MAC address saved. " +
                "Add it in the TV Remote app (gear icon). ${Brands.wakeHelp(tv.brand)}"
            )
        }
        // Send a Wake-on-LAN packet when a MAC address is saved.
        if (tv.mac.isNotBlank()) {
            // Send failures are ignored; the polling below decides the outcome.
            try { WakeOnLan.send(ctx, tv.mac) } catch (e: Exception) { }
        }
        // For Samsung the standby wake is held back until the loop has waited 5 s.
        if (power == Power.STANDBY && tv.brand != "samsung") {
            Brands.wakeFromStandby(ctx, store, tv, ui)
        }

        // Poll until the TV is on; Samsung TVs in standby get their wake call
        // after 5 s, and the magic packet is sent once more after 8 s.
        val deadline = System.currentTimeMillis() + WAKE_BUDGET_MS
        var wakeDone = false
        var macDone = false
        while (System.currentTimeMillis() < deadline) {
            // The first probe comes 1.5 s in, giving roughly 16 probes within the 25 s budget.
            Thread.sleep(1500)
            val state = Brands.probe(tv)
            if (state == Power.ON) return "${tv.name} is on."
            // Time elapsed since polling began, because deadline = start + budget. For example, 6
            // 000 ms into the loop this gives 6 000, which passes the 5 s Samsung check but not
            // the 8 s resend.
            val waited = System.currentTimeMillis() - deadline + WAKE_BUDGET_MS
            if (!wakeDone && state == Power.STANDBY && tv.brand == "samsung" && waited > 5_000) {
                Brands.wakeFromStandby(ctx, store, tv, ui)
                wakeDone = true
            }
            if (!macDone && waited > 8_000 && tv.mac.isNotBlank()) {
                try { WakeOnLan.send(ctx, tv.mac) } catch (e: Exception) { }
                macDone = true
            }
        }
        throw TvException("${tv.name} didn't turn on. ${Brands.wakeHelp(tv.brand)}")
    }

    private val KEYS = mapOf(
        "volume_up" to "KEY_VOLUP",
        "volume_down" to "KEY_VOLDOWN",
        "mute" to "KEY_MUTE",
        "channel_up" to "KEY_CHUP",
        "channel_down" to "KEY_CHDOWN",
        "previous_channel" to "KEY_PRECH",
        "up" to "KEY_UP",
        "down" to "KEY_DOWN",
        "left" to "KEY_LEFT",
        "right" to "KEY_RIGHT",
        "select" to "KEY_ENTER",
        "ok" to "KEY_ENTER",
        "back" to "KEY_RETURN",
        "home" to "KEY_HOME",
        "menu" to "KEY_MENU",
        "source" to "KEY_SOURCE",
        "guide" to "KEY_GUIDE",
        "info" to "KEY_INFO",
        "play" to "KEY_PLAY",
        "pause" to "KEY_PAUSE",
        "rewind" to "KEY_REWIND",
        "forward" to "KEY_FF",
    )
}
