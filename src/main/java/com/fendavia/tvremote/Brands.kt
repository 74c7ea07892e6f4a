/*
 * Maps a TV's brand string to everything that depends on the brand: display label, accepted key
 * names, driver class, power probe, standby wake and help texts. Most of the when expressions fall
 * through to Samsung behaviour, so an unknown or empty brand is treated as Samsung rather than
 * rejected. The exceptions are label, which falls back to "TV", and wakeFromStandby, which does
 * nothing for brands it doesn't list. probe and wakeFromStandby contact the TV directly over the
 * network.
 */
package com.fendavia.tvremote

import android.content.Context

import org.json.JSONObject

/** Brand metadata + driver construction. */
object Brands {
    /**
     * The other methods match tv.brand against these exact lowercase strings.
     */
    const val SAMSUNG = "samsung"
    const val LG = "lg"
    const val ROKU = "roku"
    const val VIZIO = "vizio"
    const val FIRE_TV = "firetv"
    const val ANDROID_TV = "androidtv"

    fun label(brand: String): String = when (brand) {
        SAMSUNG -> "Samsung"; LG -> "LG"; ROKU -> "Roku"; VIZIO -> "Vizio"; FIRE_TV -> "Fire TV"; ANDROID_TV -> "Google TV"; else -> "TV"
    }

    /** The key vocabulary each brand accepts. */
    fun keys(brand: String): Set<String> = when (brand) {
        // LG's KEYS is already a set, while Roku, Vizio and the two Android brands use the key set
        // of a map. Fire TV and Android TV share AndroidKeys.CODES. "TEXT" is added for every
        // brand except Vizio, and "TVVOICE" only for Android TV and the fallback.
        LG -> LgDriver.KEYS + "TEXT"
        ROKU -> RokuDriver.KEYS.keys + "TEXT"
        VIZIO -> VizioDriver.KEYS.keys
        FIRE_TV -> AndroidKeys.CODES.keys + "TEXT"
        ANDROID_TV -> AndroidKeys.CODES.keys + "TEXT" + "TVVOICE"
        else -> ALL_KEYS + "TEXT" + "TVVOICE"
    }

    /**
     * Fallback key vocabulary of 31 names, used by Samsung and any unknown brand.
     */
    val ALL_KEYS: Set<String> = setOf(
        "KEY_SOURCE", "KEY_0", "KEY_1", "KEY_2", "KEY_3", "KEY_4",
        "KEY_5", "KEY_6", "KEY_7", "KEY_8", "KEY_9", "KEY_PRECH", "KEY_GUIDE", "KEY_UP", "KEY_DOWN", "KEY_LEFT",
        "KEY_RIGHT", "KEY_ENTER", "KEY_RETURN", "KEY_HOME", "KEY_MENU", "KEY_VOLUP", "KEY_VOLDOWN", "KEY_MUTE",
        "KEY_INFO", "KEY_CHUP", "KEY_CHDOWN", "KEY_REWIND", "KEY_PLAY", "KEY_PAUSE", "KEY_FF")

    /** Minimal keystroke diff: backspaces to send, then the text to type. */
    fun textDiff(old: String, new: String): Pair<Int, String> {
        // i ends at the length of the common prefix, capped by the shorter string. For example,
        // old "hello" and new "help" share "hel", so i is 3 and the result is 2 backspaces then
        // "p". An empty old string gives 0 and the whole new text, and equal strings give 0 and
        // "".
        var i = 0
        while (i < old.length && i < new.length && old[i] == new[i]) i++
        return (old.length - i) to new.substring(i)
    }

    /**
     * All drivers receive the same ctx, store and tv; SAMSUNG has no branch of its own and, like
     * any unlisted brand, reaches SamsungDriver.
     */
    fun create(ctx: Context, store: TvStore, tv: Tv): TvDriver = when (tv.brand) {
        LG -> LgDriver(ctx, store, tv)
        ROKU -> RokuDriver(ctx, store, tv)
        VIZIO -> VizioDriver(ctx, store, tv)
        FIRE_TV -> AdbDriver(ctx, store, tv)
        ANDROID_TV -> AndroidTvDriver(ctx, store, tv)
        else -> SamsungDriver(ctx, store, tv)
    }

    /** Best-effort ON/STANDBY/OFF with no user interaction. */
    fun probe(tv: Tv): Power {
        // A TV with no stored IP is reported OFF without any network attempt.
        if (tv.ip.isBlank()) return Power.OFF
        return when (tv.brand) {
            // Fire TV, LG and Android TV are judged only by whether a TCP port accepts within the
            // timeout, so these brands never report STANDBY. LG tries port 3001 first and falls
            // back to 3000.
            FIRE_TV -> if (Net.tcpOpen(tv.ip, 5555, 1200)) Power.ON else Power.OFF
            LG -> if (Net.tcpOpen(tv.ip, 3001, 1000) || Net.tcpOpen(tv.ip, 3000, 1000)) Power.ON else Power.OFF
            ROKU -> {
                // No reply to the info query means OFF. A missing or empty power-mode counts as
                // ON, and any value other than "PowerOn" counts as STANDBY.
                val info = Discovery.rokuInfo(tv.ip, 1500) ?: return Power.OFF
                val mode = info["power-mode"].orEmpty()
                if (mode.isEmpty() || mode == "PowerOn") Power.ON else Power.STANDBY
            }
            // Vizio's state comes entirely from VizioDriver.powerState.
            VIZIO -> VizioDriver.powerState(tv)
            ANDROID_TV -> if (Net.tcpOpen(tv.ip, 6466, 1200)) Power.ON else Power.OFF
            else -> {
                // For Samsung and unknown brands, any info reply means at least STANDBY, and
                // samsungIsOn decides whether it is ON.
                val info = Discovery.samsungInfo(tv.ip, 1500) ?: return Power.OFF
                if (Discovery.samsungIsOn(info)) Power.ON else Power.STANDBY
            }
        }
    }

    /** Best-effort wake for a TV in standby (never launches an app). */
    fun wakeFromStandby(ctx: Context, store: TvStore, tv: Tv, ui: PairingUi) {
        // The outer catch drops every Exception, so a failed wake is silent. LG, Fire TV and
        // Android TV have no branch and get no attempt.
        try {
            when (tv.brand) {
                // Samsung needs a connected driver before it can send KEY_POWER; the finally block
                // closes the driver even if connect or sendKey throws.
                SAMSUNG -> { val d = SamsungDriver(ctx, store, tv); try { d.connect(ui); d.sendKey("KEY_POWER") } finally { d.close() } }
                VIZIO -> VizioDriver(ctx, store, tv).wake()
                // Roku takes a plain POST to the keypress path on port 8060, with no driver or
                // pairing step.
                ROKU -> Net.send("POST", "http://${tv.ip}:8060/keypress/PowerOn")
            }
        } catch (_: Exception) {}
    }

    /**
     * Vizio and Android TV share one hint because their setup texts ask the user to type a code
     * shown on the TV. Unknown brands get the Samsung wording.
     */
    fun pairingHint(brand: String): String = when (brand) {
        SAMSUNG -> "On the TV, choose Allow so this phone can control it."
        LG -> "On the TV, choose Accept so this phone can control it."
        ROKU -> "Connecting…"
        VIZIO, ANDROID_TV -> "Getting a pairing code from the TV…"
        FIRE_TV -> "On the TV, tick \"Always allow\" and choose OK on the \"Allow USB debugging?\" box."
        else -> "On the TV, choose Allow so this phone can control it."
    }

    /**
     * Most entries name the TV setting needed to wake it over Wi-Fi. The Fire TV and Android TV
     * texts instead say that waking from fully off may not work.
     */
    fun wakeHelp(brand: String): String = when (brand) {
        SAMSUNG -> "On the TV, turn on Settings > General > Network > Expert Settings > Power On with Mobile."
        LG -> "On the LG TV, turn on Settings > General > Devices > TV Management (or Mobile Connection Management) > Turn on via Wi-Fi."
        ROKU -> "On the Roku TV, turn on Settings > System > Power > Fast TV start."
        VIZIO -> "On the Vizio TV, set Settings > System > Power Mode to Quick Start."
        FIRE_TV -> "Fire TV can't be turned on over Wi-Fi when fully off."
        ANDROID_TV -> "Some Google TV / Android TV models can't be turned on over Wi-Fi when fully off."
        else -> "On the TV, turn on Settings > General > Network > Expert Settings > Power On with Mobile."
    }

    /**
     * The fallback repeats the Samsung text word for word.
     */
    fun setupHelp(brand: String): String = when (brand) {
        SAMSUNG -> "First connection: choose Allow on the TV. To turn on from the phone: Settings > General > Network > Expert Settings > Power On with Mobile."
        LG -> "First connection: choose Accept on the TV. To turn on from the phone: turn on \"Turn on via Wi-Fi\" (Settings > General > Devices > TV Management)."
        ROKU -> "If buttons don't work: Settings > System > Advanced system settings > Control by mobile apps > Network access: Default or Permissive. To turn on from the phone: Settings > System > Power > Fast TV start."
        VIZIO -> "First connection: type the 4-digit PIN shown on the TV. To turn on from the phone: Settings > System > Power Mode > Quick Start."
        FIRE_TV -> "Needs ADB debugging: Settings > My Fire TV > Developer Options > ADB debugging: On. If Developer Options is missing, open Settings > My Fire TV > About and click the device name 7 times. First connection: tick \"Always allow\" and choose OK on the TV."
        ANDROID_TV -> "First connection: type the 6-character code shown on the TV. Works with Sony, TCL, Hisense and Philips Google TV / Android TV models and Chromecast with Google TV."
        else -> "First connection: choose Allow on the TV. To turn on from the phone: Settings > General > Network > Expert Settings > Power On with Mobile."
    }

    /**
     * Only four ids are covered, and each value equals the first entry of that app's list in
     * Apps.ALL. Any other id throws TvException, even one that Apps.find knows.
     */
    fun appIdForSamsung(app: String): String = when (app) {
        "netflix" -> "3201907018807"
        "youtube" -> "111299001912"
        "prime" -> "3201910019365"
        "disney" -> "3201901017640"
        else -> throw TvException("Unknown app.")
    }

    fun json(tv: Tv): JSONObject = tv.toPublicJson()
}
