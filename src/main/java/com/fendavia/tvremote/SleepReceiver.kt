/*
 * Handles the sleep-timer broadcasts. Firing clears the stored timer and submits an "off" command
 * for the timer's TV, holding the broadcast open with goAsync until Remote reports back or 50
 * seconds pass; extend and cancel go to SleepTimer.
 */
package com.fendavia.tvremote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Handles the sleep timer's fire, extend and cancel broadcasts. */
class SleepReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            "com.fendavia.tvremote.SLEEP_FIRE" -> {
                val store = TvStore(app)
                if (store.sleepAt == 0L) return          // timer was already cleared
                val tvId = store.sleepTv
                store.sleepAt = 0L
                SleepTimer.clearCountdown(app)
                val pending = goAsync()
                val h = Handler(Looper.getMainLooper())
                var done = false
                // finish and the callback's post both run on the main looper, so done ensures
                // pending.finish runs once, whichever comes first.
                val finish = Runnable { if (!done) { done = true; try { pending.finish() } catch (_: Exception) {} } }
                h.postDelayed(finish, 50_000)            // release the broadcast even if the send never reports back
                val cmd = Remote.command("off").apply { if (tvId.isNotEmpty()) putString("tv", tvId) }
                Remote.submit(app, cmd) { ok, msg ->
                    if (!ok) SleepTimer.showProblem(app, msg)
                    h.post { h.removeCallbacks(finish); finish.run() }
                }
            }
            "com.fendavia.tvremote.SLEEP_EXTEND" -> SleepTimer.extend(app, 15)
            "com.fendavia.tvremote.SLEEP_CANCEL" -> SleepTimer.cancel(app)
        }
    }
}
