package com.fendavia.tvremote

/**
 * How a driver asks the person for something only they can see — the code on
 * their TV, a confirmation on their phone. The implementation blocks until
 * the user answers.
 */
interface PairingUi {
    /**
     * A null result means no code was given. hex and length describe the code the TV expects.
     */
    fun askCode(title: String, message: String, hex: Boolean, length: Int): String?
    fun hint(message: String)
}
