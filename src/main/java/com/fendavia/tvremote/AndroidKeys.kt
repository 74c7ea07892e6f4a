package com.fendavia.tvremote

/** Button / input names to the Android keycodes `adb shell input keyevent` understands.
 *  The codes are the platform's own (KeyEvent). */
object AndroidKeys {
    /**
     * Insertion order is kept for iteration. An unlisted name looks up null.
     */
    val CODES = linkedMapOf(
        "KEY_SOURCE" to 178, "KEY_0" to 7, "KEY_1" to 8, "KEY_2" to 9, "KEY_3" to 10,
        "KEY_4" to 11, "KEY_5" to 12, "KEY_6" to 13, "KEY_7" to 14, "KEY_8" to 15,
        "KEY_9" to 16, "KEY_PRECH" to 229, "KEY_GUIDE" to 172, "KEY_UP" to 19,
        "KEY_DOWN" to 20, "KEY_LEFT" to 21, "KEY_RIGHT" to 22, "KEY_ENTER" to 23,
        "KEY_RETURN" to 4, "KEY_HOME" to 3, "KEY_MENU" to 82, "KEY_VOLUP" to 24,
        "KEY_VOLDOWN" to 25, "KEY_MUTE" to 164, "KEY_INFO" to 165, "KEY_CHUP" to 166,
        "KEY_CHDOWN" to 167, "KEY_REWIND" to 89, "KEY_PLAY" to 126, "KEY_PAUSE" to 127,
        "KEY_FF" to 90,
    )

    const val POWER = 26        // KEYCODE_POWER, a power toggle

    /** Friendly input name to the keycode that switches to it. */
    fun input(input: String) = when (input) {
        "tv" -> 170             // KEYCODE_TV: live TV / the last tuner input
        "hdmi1" -> 243; "hdmi2" -> 244; "hdmi3" -> 245; "hdmi4" -> 246
        else -> throw TvException("I can switch to HDMI 1 to 4 or to live TV.")
    }
}
