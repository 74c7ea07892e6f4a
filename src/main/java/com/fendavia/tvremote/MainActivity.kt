package com.fendavia.tvremote

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * One screen: the web UI. The TV is connected only while this is in the
 * foreground (onResume/onPause).
 */
class MainActivity : Activity(), DriverHost.Listener {

    private lateinit var store: TvStore
    private lateinit var host: DriverHost
    private lateinit var web: WebView

    private val io = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    private val connecting = AtomicBoolean(false)
    @Volatile private var pageReady = false

    @Volatile private var foreground = false
    // After the user cancels/fails pairing, don't auto-reconnect until they
    // explicitly tap a button — otherwise the TV would bombard them with
    // dialogs every few seconds.
    @Volatile private var holdAutoConnect = false

    private var watchTicks = 0
    private val watchdog = object : Runnable {
        override fun run() {
            // Not rescheduled once in the background. onResume posts it again.
            if (!foreground) return
            watchTicks++
            currentTv()?.let { tv ->
                if (!host.isConnected(tv.id) && !connecting.get()) {
                    // Every sixth tick also looks the TV up again in case its IP changed
                    val deep = watchTicks % 6 == 0
                    // Runs off the main thread, since probing and lookups do network I/O.
                    io.execute { quickCheck(tv, deep) }
                }
            }
            // Ticks every 5 s, so the deep lookup happens every 30 s while disconnected.
            main.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TvStore(this)
        host = DriverHost(this, store, this)

        web = WebView(this)
        web.setBackgroundColor(Color.parseColor("#0f1115"))
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        web.isHapticFeedbackEnabled = true
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                pageReady = true
                // Repaint immediately so a page reload mid-session never shows blank state
                emit("state", state)
            }
        }
        // Exposed to page script as Android. Its methods run off the main thread.
        web.addJavascriptInterface(Bridge(), "Android")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    // ---- Lifecycle: foreground-only connection ---------------------------
    override fun onResume() {
        super.onResume()
        foreground = true
        showBar(askPermission = !store.barAsked)
        // Binds to Wi-Fi before connecting, on a worker thread because both can block.
        io.execute { Discovery.bindToWifi(this); autoConnect() }
        // Removing first keeps repeated onResume calls from running two watchdogs at once.
        main.removeCallbacks(watchdog)
        main.postDelayed(watchdog, 5000)
    }

    override fun onPause() {
        super.onPause()
        foreground = false
        main.removeCallbacks(watchdog)
    }

    override fun onStop() {
        super.onStop()
        // A pairing code is useless once the screen is gone.
        codeAnswers.offer("")
        // onDestroy closes again, which covers a destroy that comes without a stop.
        host.close()
    }

    override fun onDestroy() {
        host.close()
        io.shutdownNow()
        keyQueue.shutdownNow()
        web.destroy()
        super.onDestroy()
    }

    // Turn the TV volume with the side buttons (opt-in from Settings)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val tvKey = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> "KEY_VOLUP"
            KeyEvent.KEYCODE_VOLUME_DOWN -> "KEY_VOLDOWN"
            else -> null
        }
        // Volume keys are handled only when the option is on and a TV exists. Otherwise the phone
        // volume changes as usual.
        if (tvKey != null && store.volumeKeys && currentTv() != null) {
            if (event.action == KeyEvent.ACTION_DOWN) sendKey(tvKey, null)
            // Both down and up are consumed, but only the down sends a key, so one press is one
            // step.
            return true // swallow it, or the phone beeps in your pocket
        }
        return super.dispatchKeyEvent(event)
    }

    // System back goes to the page first (closes overlays/dialogs), then home
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The result is a JSON value as text. Only a literal true from __back keeps the press in
        // the page.
        web.evaluateJavascript("window.__back ? window.__back() : false") { result ->
            if (result != "true") super.onBackPressed()
        }
    }

    // ---- DriverHost listener ---------------------------------------------
    override fun onConnected(tv: Tv) {
        holdAutoConnect = false
        setState("connected", "Connected to ${tv.name}", tv.id)
        emit("tvs", tvsJson())
    }

    override fun onDropped(tvId: String) {
        setState("connecting", "Reconnecting…", tvId)
        if (foreground) {
            // Retries after 1 500 ms, and only if the screen is still in front by then.
            main.postDelayed({ if (foreground) io.execute { autoConnect() } }, 1500)
        }
    }

    // The TV opened a text field: tell the page
    override fun onKeyboard() = emit("tvKeyboard", JSONObject())

    // ---- The button presses -----------------------------------------------
    // Keys from one screen run one at a time, in order, so a fast double tap
    // can't arrive at the TV out of order.
    private val keyQueue = Executors.newSingleThreadExecutor()

    // What we have already written into the TV, so the next update only
    // changes the difference. A search box passes its whole text on every
    // keystroke; resending the growing text each time would repeat it.
    @Volatile private var sentText = ""

    private fun sendText(text: String, submit: Boolean, callId: String?) {
        val tv = currentTv() ?: run {
            if (callId != null) resolve(callId, false, err("Add a TV first."))
            return
        }
        keyQueue.execute {
            try {
                val driver = ensureConnected(tv)
                if (text != sentText) {
                    // The driver gets the old and the new text so it can send just the difference.
                    // For example, "ca" to "cat" only adds "t". sentText moves on only after
                    // success.
                    driver.setText(sentText, text)
                    sentText = text
                }
                // After submit the TV field starts empty again, so the next text is sent in full.
                if (submit) { driver.submitText(); sentText = "" }
                if (callId != null) resolve(callId, true, null)
            } catch (e: Exception) {
                if (callId != null) resolve(callId, false, err(friendly(e)))
            }
        }
    }

    // ---- Voice typing: Android's own speech recognizer ---------------------
    // The recognized words go to the page as text.
    private fun startVoice() {
        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Say what to type on the TV")
            .putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        try {
            startActivityForResult(intent, VOICE_REQUEST)
        } catch (e: ActivityNotFoundException) {
            emit("toast", JSONObject.quote(
                "Voice typing isn't available. Install or update the Google app, then try again."))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK) {
            val heard = data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull().orEmpty().trim()
            if (heard.isNotEmpty()) {
                // Same path as typing — the page decides where it goes
                emit("voiceText", JSONObject.quote(heard))
            }
        }
    }

    // ---- The phone's own keyboard, for typing into the page ----------------
    private fun showPhoneKeyboard() {
        main.post {
            web.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    // ---- The remote bar: on while it's worth something, gone when not -----
    private fun showBar(askPermission: Boolean) {
        // With the bar on, TVs saved, and notification permission missing on 33+, the bar is not
        // refreshed. Permission is requested at most when asked for.
        if (store.barOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            store.all().isNotEmpty() &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // Ask once, at a moment they're actually looking at us
            if (askPermission) {
                store.barAsked = true
                // 41 is also VOICE_REQUEST. The two arrive in different callbacks, so they don't
                // collide.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
            }
            return
        }
        RemoteBar.refresh(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 41) RemoteBar.refresh(this)
    }

    // ---- State shared with the page --------------------------------------
    @Volatile private var state = JSONObject().put("state", "idle")

    private fun currentTv(): Tv? {
        // A lastId whose TV was removed falls through to the first saved TV, and lastId is
        // rewritten to match.
        store.lastId?.let { store.get(it)?.let { tv -> return tv } }
        return store.all().firstOrNull()?.also { store.lastId = it.id }
    }

    private fun onWifi(): Boolean {
        if (Discovery.wifiNetwork(this) == null) return false
        Discovery.bindToWifi(this)
        return true
    }

    // ---- Auto-connect flow -------------------------------------------------
    private fun autoConnect() {
        val tv = currentTv()
        if (tv == null) { firstRun(); return }
        if (host.isConnected(tv.id)) { setState("connected", "Connected to ${tv.name}", tv.id); return }
        connectFlow(tv)
    }

    private fun firstRun() {
        if (!connecting.compareAndSet(false, true)) return
        try {
            if (!onWifi()) { setState("nowifi", "Connect this phone to your home Wi-Fi."); return }
            setState("searching", "Searching for TVs…")
            val found = Discovery.scan(this)
            found.forEach { store.upsert(it) }
            if (found.isEmpty()) {
                emit("tvs", tvsJson())
                setState("notfound", "No TVs found. Turn your TV on and make sure it's on the same Wi-Fi.")
                return
            }
            store.lastId = found.first().id
            emit("tvs", tvsJson())
            if (found.size > 1) emit("toast", JSONObject.quote("Found ${found.size} TVs. Switch between them at the top."))
        } finally {
            // The flag is released here, before the connectFlow call below, because connectFlow
            // takes the same flag and would otherwise return immediately.
            connecting.set(false)
        }
        // Only bring the first TV in automatically. The rest wait until you ask.
        currentTv()?.let { connectFlow(it) }
    }

    /** Connect to [start], power-aware. Loops guarded by [connecting]. */
    private fun connectFlow(start: Tv) {
        // Only one connect flow runs at a time. A second caller returns at once instead of
        // waiting, so callers must not rely on it having connected.
        if (!connecting.compareAndSet(false, true)) return
        try {
            if (!onWifi()) { setState("nowifi", "Connect this phone to your home Wi-Fi.", start.id); return }
            var tv = store.get(start.id) ?: start
            setState("connecting", "Connecting to ${tv.name}…", tv.id)

            var power = Brands.probe(tv)
            // IP may have changed (DHCP) — re-find this specific TV by identity
            if (power == Power.OFF) {
                setState("connecting", "Looking for ${tv.name}…", tv.id)
                Discovery.findById(this, tv)?.let { found ->
                    if (found.ip != tv.ip) {
                        // update returns null when the TV is gone, in which case tv keeps its old
                        // copy.
                        store.update(tv.id) {
                            it.ip = found.ip
                            // A MAC is only filled in when none is saved, and the port only
                            // changes when one was found.
                            if (found.mac.isNotEmpty() && it.mac.isEmpty()) it.mac = found.mac
                            if (found.port != 0) it.port = found.port
                        }?.let { tv = it }
                        emit("tvs", tvsJson())
                        power = Brands.probe(tv)
                    }
                }
            }

            when (power) {
                Power.OFF -> {
                    setState("off", "${tv.name} is off or not on this Wi-Fi.", tv.id)
                    return
                }
                Power.STANDBY -> {
                    // Network standby: the TV will answer, but it's off. Say so
                    // instead of throwing an error.
                    setState("standby", "${tv.name} is off. Tap power to turn it on.", tv.id)
                    return
                }
                else -> Unit
            }

            // Nudge the state copy if the handshake takes a while (slow TV)
            val nudge = Brands.pairingHint(tv.brand)
            val handle = Runnable {
                if (state.optString("state") == "connecting")
                    // Uses start.id and checks the state again, so a later result (connected,
                    // error) already shown is never overwritten by the hint.
                    setState("pairing", nudge, start.id)
            }
            // After 2 500 ms without finishing, the connecting message is swapped for the brand's
            // pairing hint. Both exit paths below cancel it.
            main.postDelayed(handle, 2500)
            try {
                host.connect(tv, uiPairing)
                main.removeCallbacks(handle)
            } catch (e: Exception) {
                main.removeCallbacks(handle)
                // The friendly text decides what happens next. Messages mentioning Allow, Accept,
                // cancel, refused, blocked, code, PIN or ADB need the person at the TV, so
                // auto-connect is held. Other errors keep retrying.
                val friendlyMsg = friendly(e)
                // User declined or workflow cancelled: stop quietly
                if (e is TvException && !e.final && friendlyMsg == "Connection cancelled.") return
                // Don't keep pestering while they sort the TV out
                if (!friendlyMsg.contains("Allow") &&
                    !friendlyMsg.contains("Accept") && !friendlyMsg.contains("cancel", true) &&
                    !friendlyMsg.contains("refused") && !friendlyMsg.contains("blocked") &&
                    !friendlyMsg.contains("code", true) && !friendlyMsg.contains("PIN") &&
                    !friendlyMsg.contains("ADB")) {
                    // generic error — keep auto-connecting
                } else {
                    holdAutoConnect = true
                }
                setState("error", friendlyMsg, tv.id)
            }
        } finally {
            connecting.set(false)
        }
    }

    /** Cheap foreground probe; only connects if the TV answers on Wi-Fi. */
    private fun quickCheck(tv: Tv, deepLook: Boolean) {
        if (!onWifi()) { setState("nowifi", "Connect this phone to your home Wi-Fi.", tv.id); return }
        when (Brands.probe(tv)) {
            Power.ON -> if (!holdAutoConnect) connectFlow(tv)
            Power.STANDBY -> setState("standby", "${tv.name} is off. Tap power to turn it on.", tv.id)
            Power.OFF -> {
                // The IP may have changed — re-find this TV by identity (slow,
                // so only every few ticks).
                if (deepLook) {
                    Discovery.findById(this, tv, false)?.let { found ->
                        if (found.ip != tv.ip) {
                            // Only the IP is changed here. The fresh copy is then read back for
                            // connectFlow.
                            store.update(tv.id) { it.ip = found.ip }
                            emit("tvs", tvsJson())
                            store.get(tv.id)?.let { if (!holdAutoConnect) connectFlow(it) }
                            return
                        }
                    }
                }
                // Don't clobber a more specific state we already know
                if (state.optString("state") !in setOf("off", "error"))
                    // Leaves an existing off or error state alone so its message stays.
                    setState("off", "${tv.name} is off or not on this Wi-Fi.", tv.id)
            }
            else -> {}
        }
    }

    private fun ensureConnected(tv: Tv): TvDriver {
        // Reuse a live connection; otherwise connect, unless the TV doesn't
        // answer at all.
        if (!host.isConnected(tv.id)) {
            when (Brands.probe(tv)) {
                // Standby still attempts to connect. Only a TV that gives no answer fails here.
                Power.OFF -> throw TvException("${tv.name} isn't responding. Is it on?")
                else -> host.connect(tv, uiPairing)
            }
        }
        // Reached only after a live connection or a successful connect.
        return host.active(tv.id)
    }

    // ---- Key pad: keys run one at a time, in the order you pressed them --
    private fun sendKey(key: String, callId: String?) {
        val tv = currentTv() ?: run {
            if (callId != null) resolve(callId, false, err("Add a TV first."))
            return
        }
        keyQueue.execute {
            try {
                ensureConnected(tv).sendKey(key)
                if (callId != null) resolve(callId, true, null)
            } catch (e: Exception) {
                if (callId != null) resolve(callId, false, err(friendly(e)))
                // A press failed? Make sure the TV is actually connected
                // before the next one goes out.
                if (!connecting.get() && !host.isConnected(tv.id))
                    // Reconnects only when no flow is already running, and not on the key queue,
                    // so later keys aren't held up.
                    io.execute { connectFlow(tv) }
            }
        }
    }

    // ---- Power: on/off depends entirely on what answered ------------------
    private fun power(): JSONObject {
        val tv = currentTv() ?: throw TvException("Add a TV first.")
        var power = Brands.probe(tv)
        // A live control channel means we're talking to the TV whatever the probe saw.
        if (power == Power.OFF && host.isConnected(tv.id)) power = Power.ON

        if (power == Power.ON) {
            val driver = ensureConnected(tv)
            setState("connected", "Turning off ${tv.name}…", tv.id)
            driver.powerOff()
            // Toggling drivers return straight after the command, with no delayed close and no
            // standby state.
            if (driver.powerToggles) return JSONObject().put("turning", "toggle")
            // Wait an instant before disconnecting — cutting the socket the
            // millisecond after the write can lose the command.
            main.postDelayed({ host.close() }, 800)
            // The socket is closed 800 ms later by the post above, not here.
            setState("standby", "${tv.name} is turning off.", tv.id)
            return JSONObject().put("turning", "off")
        }

        // Off-the-network TV: turn it on.
        if (tv.mac.isBlank() && power == Power.OFF) {
            // Without a MAC and with no answer at all, nothing can wake the TV.
            throw TvException(
                "This TV has no MAC address saved, so it can't be turned on from the phone. " +
                "Add it in TV settings (gear icon). ${Brands.wakeHelp(tv.brand)}")
        }
        if (tv.mac.isNotBlank()) {
            // A failed magic packet is ignored. The flow still goes on to wait for the TV.
            try { WakeOnLan.send(this, tv.mac) } catch (_: Exception) {}
        }
        // Other brands in network standby get their wake call right away;
        // Samsung gets it later, in waitForPowerOn.
        if (power == Power.STANDBY && tv.brand != "samsung") {
            // Samsung is excluded here and gets its wake call from waitForPowerOn once it has
            // stayed in standby more than five seconds.
            Brands.wakeFromStandby(this, store, tv, uiPairing)
        }
        setState("connecting", "Turning on ${tv.name}…", tv.id)
        // Leaving the screen interrupts the wait (onDestroy's shutdownNow), which then just ends.
        io.execute { try { waitForPowerOn(tv) } catch (_: InterruptedException) {} }
        return JSONObject().put("turning", "on")
    }

    private fun waitForPowerOn(tv: Tv) {
        // Polls every 1.5 s, so roughly twenty probes before giving up.
        val deadline = System.currentTimeMillis() + 30_000
        var forced = false
        var sentLan = false
        while (System.currentTimeMillis() < deadline) {
            val p = Brands.probe(tv)
            if (p == Power.ON) {
                // Gives the TV time after it first answers before connectFlow starts pairing.
                Thread.sleep(1500) // let pairing endpoints come up
                connectFlow(tv)
                return
            }
            // A Samsung still in network standby after five seconds gets its wake call.
            if (!forced && p == Power.STANDBY && tv.brand == "samsung" &&
                System.currentTimeMillis() - deadline + 30_000 > 5_000) {
                forced = true
                Brands.wakeFromStandby(this, store, tv, uiPairing)
            }
            // After eight seconds, send the magic packet once more.
            if (!sentLan && System.currentTimeMillis() - deadline + 30_000 > 8_000) {
                sentLan = true
                // The second magic packet goes out once, after eight seconds, and only when a MAC
                // is saved.
                if (tv.mac.isNotBlank()) try { WakeOnLan.send(this, tv.mac) } catch (_: Exception) {}
            }
            Thread.sleep(1500)
        }
        // Reached only when 30 seconds passed without Power.ON.
        setState("off", "${tv.name} didn't turn on. ${Brands.wakeHelp(tv.brand)}", tv.id)
    }

    // ---- JS <-> Kotlin ---------------------------------------------------
    private fun handle(method: String, args: JSONObject): Any? = when (method) {
        "init" -> JSONObject()
            .put("tvs", tvsJson()).put("state", state)
            .put("volumeKeys", store.volumeKeys).put("bar", store.barOn)
            .put("sleepAt", store.sleepAt).put("channels", store.channels)
            .put("apps", JSONArray().also { arr ->
                Apps.ALL.forEach { arr.put(JSONObject().put("id", it.id).put("label", it.label)) }
            })
        "scan" -> {
            if (!onWifi()) throw TvException("Connect this phone to your home Wi-Fi first.")
            val found = Discovery.scan(this)
            found.forEach { store.upsert(it) }
            // Auto-connect starts only when nothing at all is connected.
            if (found.isNotEmpty() && !host.isConnected()) io.execute { autoConnect() }
            JSONObject().put("found", found.size).put("tvs", tvsJson())
        }
        "addIp" -> {
            // Some TVs never answer discovery, some networks block it — so when
            // someone brings us an address, we try it.
            val ip = args.optString("ip").trim()
            // Checks only the dotted shape: four groups of one to three digits.
            if (!Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(ip))
                throw TvException("Enter an address like 192.168.1.50")
            if (!onWifi()) throw TvException("Connect this phone to your home Wi-Fi first.")
            val found = Discovery.identifyIp(ip)
                ?: throw TvException("No supported TV answered at $ip. Make sure it's on and on the same Wi-Fi.")
            val tv = store.upsert(found)
            selectTv(tv.id)
            tvsJson()
        }
        "power" -> power()
        "guide" -> {
            // Only day 0 or 1 is accepted. Other values are clamped.
            val day = args.optInt("day", 0).coerceIn(0, 1)
            if (args.optString("kind") == "streaming") Guide.streaming(day)
            else Guide.tv(day, store.channels)
        }
        // Open one of the known apps on the TV
        "app" -> {
            val appId = args.optString("app")
            // The id is checked against the known apps before anything goes to the TV.
            Apps.find(appId) ?: throw TvException("Unknown app.")
            ensureConnected(currentTv() ?: throw TvException("Add a TV first.")).launchApp(appId)
            null
        }
        // Tune by number: switch to live TV first, then type the digits and Enter.
        "tune" -> {
            // Only digits, '.' and '-' survive. For example, "7.1" sends KEY_7, KEY_PLUS100,
            // KEY_1, KEY_ENTER on Samsung, and KEY_7, KEY_1, KEY_ENTER elsewhere.
            val number = args.optString("number").filter { it.isDigit() || it == '.' || it == '-' }
            if (number.isEmpty()) throw TvException("No channel number saved for that network. Tap the channel tag to add one.")
            val tv = currentTv() ?: throw TvException("Add a TV first.")
            val driver = ensureConnected(tv)
            // A failed input switch is ignored and the digits are sent anyway. The 1 200 ms gives
            // the TV time to switch first.
            try {
                driver.setInput("tv")
                Thread.sleep(1200)
            } catch (_: Exception) {}
            number.forEach { ch ->
                val sym = when (ch) { '.', '-' -> "KEY_PLUS100"; else -> "KEY_${ch}" }
                // A '.' or '-' becomes KEY_PLUS100, which only Samsung gets.
                if (sym != "KEY_PLUS100" || tv.brand == "samsung") {
                    // 300 ms between digits so the TV registers each one.
                    driver.sendKey(sym); Thread.sleep(300)
                }
            }
            driver.sendKey("KEY_ENTER")
            null
        }
        // Save or clear the channel number for a network
        "setChannel" -> {
            val network = args.optString("network").trim()
            if (network.isEmpty()) throw TvException("Which network?")
            // At most six characters are kept. An empty result clears the entry below.
            val number = args.optString("number").filter { it.isDigit() || it == '.' || it == '-' }.take(6)
            val map = store.channels
            if (number.isEmpty()) map.remove(network) else map.put(network, number)
            // Assigned back so the store saves the changed map.
            store.channels = map
            map
        }
        "reconnect" -> {
            holdAutoConnect = false
            // Clears the hold first, since this is an explicit tap.
            setState("connecting", "Connecting…", store.lastId)
            io.execute { autoConnect() }
            null
        }
        "select" -> { selectTv(args.optString("id")); tvsJson() }
        "sleepGet" -> JSONObject().put("sleepAt", store.sleepAt)
        "sleepSet" -> {
            // Turn the TV off after N minutes.
            val minutes = args.optInt("minutes").coerceIn(1, 360)
            // Minutes are clamped to 1..360. Without a TV nothing is started.
            val tv = currentTv() ?: throw TvException("Add a TV first.")
            SleepTimer.start(this, minutes, tv.name)
            JSONObject().put("sleepAt", store.sleepAt)
        }
        "sleepCancel" -> { SleepTimer.cancel(this); JSONObject().put("sleepAt", 0) }
        "sleepExtend" -> {
            // Defaults to 15 minutes when none is given, clamped to 1..120.
            SleepTimer.extend(this, args.optInt("minutes", 15).coerceIn(1, 120))
            JSONObject().put("sleepAt", store.sleepAt)
        }
        "setVolumeKeys" -> { store.volumeKeys = args.optBoolean("on", true); null }
        "setBar" -> {
            store.barOn = args.optBoolean("on", true)
            // Turning it on is a thing the person is standing right there for,
            // so ask for notifications now if we haven't
            main.post { showBar(askPermission = true) }
            // Posted to the main thread because permission requests and the bar belong there.
            null
        }
        "update" -> {
            val id = args.optString("id")
            val updated = store.update(id) { tv ->
                if (args.has("name")) {
                    // The name is trimmed and cut to 40 characters. A blank name keeps the old
                    // one.
                    val name = args.optString("name").trim().take(40)
                    if (name.isNotEmpty()) tv.name = name
                }
                // The MAC is saved as given, so an empty string clears it.
                if (args.has("mac")) tv.mac = args.optString("mac").trim()
                if (args.has("ip")) args.optString("ip").trim().let { ip ->
                    if (ip.isNotEmpty()) tv.ip = ip
                }
            } ?: throw TvException("TV not found.")
            tvsJson()
        }
        "remove" -> {
            val id = args.optString("id")
            // Only the live connection to the removed TV is closed.
            if (host.isConnected(id)) host.close()
            store.remove(id)
            // Moves on to the next saved TV, or to discovery if none is left.
            io.execute { autoConnect() }
            tvsJson()
        }
        else -> throw TvException("Unknown request: $method")
    }

    private fun selectTv(id: String) {
        val tv = store.get(id) ?: throw TvException("TV not found.")
        store.lastId = tv.id
        holdAutoConnect = false
        // Wakes any askCode still blocked on the queue, as cancel, so the old flow can finish and
        // release the connecting flag.
        codeAnswers.offer("") // anyone still waiting on a code can give up now
        host.close()
        setState("connecting", "Connecting to ${tv.name}…", tv.id)
        io.execute {
            // Let the old connect loop exit, then connect to the selected one
            var wait = 0
            // Waits at most 5 000 ms (50 checks of 100 ms) for the running flow to let go. If it
            // still holds the flag, the connectFlow call below simply returns.
            while (connecting.get() && wait < 5000) { try { Thread.sleep(100) } catch (_: InterruptedException) { return@execute }; wait += 100 }
            connectFlow(tv)
        }
    }

    private fun tvsJson(): JSONObject {
        val arr = JSONArray()
        store.all().forEach { arr.put(it.toPublicJson()) }
        // current is JSON null when no TV is selected.
        return JSONObject().put("current", store.lastId ?: JSONObject.NULL).put("list", arr)
    }

    private fun setState(s: String, message: String? = null, tvId: String? = null) {
        state = JSONObject().put("state", s).put("message", message ?: "").put("tvId", tvId ?: JSONObject.NULL)
        emit("state", state)
    }

    private fun err(message: String) = JSONObject().put("error", message)

    private fun friendly(e: Exception): String = when {
        e is TvException -> e.message ?: "Something went wrong."
        e is SocketTimeoutException -> "The TV didn't answer in time. Is it on?"
        e is ConnectException -> "Couldn't reach the TV. Is it on and on the same Wi-Fi?"
        else -> e.message ?: "Something went wrong."
    }

    // ---- Host → page JS --------------------------------------------------
    private fun toJs(value: Any?): String = when (value) {
        null -> "null"
        is JSONObject, is JSONArray -> value.toString()
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    private fun emit(event: String, data: Any?) {
        // A String is inserted as raw script, so callers must pass text already quoted with
        // JSONObject.quote or valid JSON. Any other value goes through toJs.
        val js = "window.__event && window.__event(${JSONObject.quote(event)}, ${if (data is String) data else toJs(data)})"
        // Events sent before the page finished loading are dropped. onPageFinished re-emits the
        // state so the page still catches up.
        main.post { if (pageReady) web.evaluateJavascript(js, null) }
    }

    // ---- Answer a page call by its id --------------------------------------
    private fun resolve(id: String, ok: Boolean, data: Any?) {
        val js = "window.__resolve && window.__resolve(${JSONObject.quote(id)}, $ok, ${toJs(data)})"
        // Not gated on pageReady. Every page call gets its answer even mid-reload, because
        // window.__resolve is checked in the script itself.
        main.post { web.evaluateJavascript(js, null) }
    }

    inner class Bridge {
        @JavascriptInterface
        fun call(id: String, method: String, argsJson: String) {
            // Arguments that don't parse become an empty object, so every opt call falls back to
            // its default.
            val args = try { JSONObject(argsJson) } catch (e: Exception) { JSONObject() }
            // Haptics, keys and text must not block the UI
            when (method) {
                "key" -> return sendKey(args.optString("key"), id)
                "text" -> return sendText(args.optString("text"), args.optBoolean("submit", false), id)
                "textStart" -> { keyQueue.execute { sentText = "" }; return resolve(id, true, null) }
                "voice" -> { main.post { startVoice() }; return resolve(id, true, null) }
                "showKeyboard" -> { showPhoneKeyboard(); return resolve(id, true, null) }
                "tvVoice" -> {
                    // Press (down = true) or release the TV's voice key
                    val tv = currentTv(); val down = args.optBoolean("down")
                    // tv was read on the bridge thread. The press and release still run in queue
                    // order with keys and text.
                    keyQueue.execute {
                        try {
                            tv ?: throw TvException("Add a TV first.")
                            ensureConnected(tv).voiceKey(down)
                            resolve(id, true, null)
                        } catch (e: Exception) { resolve(id, false, err(friendly(e))) }
                    }
                    return
                }
                "pairCode" -> { codeAnswers.offer(args.optString("code").trim()); return resolve(id, true, null) }
                "pairCancel" -> { codeAnswers.offer(""); return resolve(id, true, null) }
                "haptic" -> {
                    main.post { web.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) }
                    return resolve(id, true, null)
                }
            }
            // Everything else runs on the pool. The result or the friendly error answers the same
            // call id.
            io.execute {
                try {
                    resolve(id, true, handle(method, args))
                } catch (e: Exception) {
                    resolve(id, false, err(friendly(e)))
                }
            }
        }
    }

    // ---- UI surface used by drivers (implemented right here) -------------
    // Pairing codes typed into the page; an empty answer means cancel.
    private val codeAnswers = LinkedBlockingQueue<String>()

    private val uiPairing = object : PairingUi {
        override fun askCode(title: String, message: String, hex: Boolean, length: Int): String? {
            // Drop answers left over from earlier, such as the "" queued by onStop or selectTv, so
            // they don't cancel this new prompt.
            codeAnswers.clear()
            setState("pairing", message, store.lastId)
            emit("askCode", JSONObject()
                .put("title", title).put("message", message)
                .put("hex", hex).put("length", length))

            // Waits up to three minutes. A timeout gives null, and an empty answer becomes null
            // through takeIf, so both count as cancel.
            val code = codeAnswers.poll(3, TimeUnit.MINUTES)
                ?.takeIf { it.isNotEmpty() }
            // If they gave up, stop auto-connecting so the TV doesn't keep asking.
            emit("closeCode", JSONObject())
            if (code != null) {
                // The TV checks it now. Say so, instead of leaving the last
                // question on screen while it does.
                setState("connecting", "Checking the code…", store.lastId)
            } else {
                // Cancel or timeout stops the watchdog and onDropped retries from reconnecting. A
                // button tap (reconnect, select) or a successful connect clears this again.
                holdAutoConnect = true
                return null
            }
            return code
        }
        override fun hint(message: String) = setState("pairing", message, store.lastId)
    }

    companion object {
        private const val VOICE_REQUEST = 41
    }
}
