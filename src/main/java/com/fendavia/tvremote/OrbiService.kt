package com.fendavia.tvremote

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

/**
 * Orbi's line into the remote.
 *
 * Requests arrive through a [Messenger] and go to [Remote.submit]; the answer
 * is sent back to the caller's reply messenger. Only callers whose uid
 * belongs to [ORBI_PACKAGE] are served.
 */
class OrbiService : Service() {

    companion object {
        const val ORBI_PACKAGE = "com.fendavia.orbi"
    }

    /**
     * On the main looper, so requests are handled one at a time.
     */
    private val incoming = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        val caller = msg.sendingUid
        val replyTo = msg.replyTo
        val what = msg.what
        // Copied because the message is recycled once the handler returns.
        val args = Bundle(msg.data)

        val reply: (Boolean, String) -> Unit = { ok, text ->
            val back = Bundle().apply {
                putBoolean("ok", ok)
                putString("text", text)
            }
            try {
                // The request's what is reused so the caller can match the answer to its request.
                val answer = Message.obtain(null, what)
                answer.data = back
                replyTo?.send(answer)
            } catch (_: Exception) {
                // Orbi went away before the answer was ready.
            }
        }

        if (fromOrbi(caller)) {
            Remote.submit(this, args, reply)
        } else {
            reply(false, "Only the Orbi app can use this.")
        }
        // true marks every message as handled, including refused ones.
        true
    })

    private val messenger = Messenger(incoming)

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    /** Does this caller's uid include the [ORBI_PACKAGE] package? */
    private fun fromOrbi(uid: Int): Boolean {
        // A uid with no packages is refused.
        val packages = packageManager.getPackagesForUid(uid) ?: return false
        return ORBI_PACKAGE in packages
    }
}
