package com.fendavia.tvremote

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.text.DateFormat
import java.util.Date

/**
 * Turns the TV off N minutes from now. Three pieces:
 *  - TvStore holds the target moment, so it survives the app being killed.
 *  - An exact alarm fires it, falling back to an inexact one when exact
 *    alarms aren't allowed.
 *  - A notification shows the countdown as a chronometer; its own buttons
 *    extend or cancel without opening the app.
 */
object SleepTimer {

    /**
     * Distinct ids let the problem notice and the countdown show at the same time without
     * replacing each other.
     */
    private const val NOTE_ID = 8
    private const val RESULT_ID = 9
    private const val CHANNEL = "sleep"

    const val FIRE = "com.fendavia.tvremote.SLEEP_FIRE"
    const val CANCEL = "com.fendavia.tvremote.SLEEP_CANCEL"
    const val EXTEND = "com.fendavia.tvremote.SLEEP_EXTEND"

    /**
     * FLAG_IMMUTABLE is required for PendingIntents from API 31; FLAG_UPDATE_CURRENT keeps one
     * PendingIntent per action and code rather than stacking copies.
     */
    private fun flags() = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * A PendingIntent is matched by action plus request code, so each action keeps its own fixed
     * code (FIRE 300, EXTEND 302, CANCEL 303).
     */
    private fun intent(ctx: Context, action: String, code: Int) = PendingIntent.getBroadcast(
        ctx, code, Intent(ctx, SleepReceiver::class.java).setAction(action), flags(),
    )

    /** Start counting down `minutes` from now. Overwrites any timer running. */
    fun start(ctx: Context, minutes: Int, tvName: String) {
        val store = TvStore(ctx)
        // Multiplying by a Long keeps this in Long; 30 minutes adds 1_800_000 ms.
        store.sleepAt = System.currentTimeMillis() + minutes * 60_000L
        store.sleepTv = tvName
        schedule(ctx)
    }

    /** Add time to the running timer; with none running, counts from now. */
    fun extend(ctx: Context, minutes: Int) {
        val store = TvStore(ctx)
        // An expired or zero sleepAt counts from now instead, so an extension never lands in the
        // past. With 10 minutes left, +15 gives 25 minutes from now.
        val base = maxOf(store.sleepAt, System.currentTimeMillis())
        store.sleepAt = base + minutes * 60_000L
        schedule(ctx)
    }

    /** Stop it. Safe to call when no timer is running. */
    fun cancel(ctx: Context) {
        // Zero marks "no timer"; schedule() returns early on it.
        TvStore(ctx).sleepAt = 0
        // Same action and code as in schedule(), so this finds and cancels that exact alarm.
        alarms(ctx).cancel(intent(ctx, FIRE, 300))
        notes(ctx).cancel(NOTE_ID)
    }

    /**
     * Put the alarm back where the store says it is. Called from every
     * start/extend, so the alarm matches the stored moment.
     */
    fun schedule(ctx: Context) {
        val store = TvStore(ctx)
        val at = store.sleepAt
        // Zero or negative means no timer is set.
        if (at <= 0) return
        if (at <= System.currentTimeMillis()) {
            // Already overdue: fire now rather than wait.
            ctx.sendBroadcast(Intent(ctx, SleepReceiver::class.java).setAction(FIRE))
            // Skips the countdown notification, since there is nothing left to count.
            return
        }
        val mgr = alarms(ctx)
        val pi = intent(ctx, FIRE, 300)
        try {
            // canScheduleExactAlarms() exists only from API 31; below that, exact alarms need no
            // grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !mgr.canScheduleExactAlarms()) {
                // Inexact, but it still wakes the device and runs in Doze.
                mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (e: SecurityException) {
            // Without exact-alarm permission the timer may be off by a few
            // minutes, but it still happens.
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
        // Reached only for a future moment, after either alarm branch.
        showCountdown(ctx, at, store.sleepTv)
    }

    private fun alarms(ctx: Context) =
        ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun notes(ctx: Context) =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions always allow
     * posting.
     */
    private fun allowed(ctx: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun builder(ctx: Context): Notification.Builder {
        // Channels are required from API 26. Creating an existing channel again is harmless, so
        // this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL, "Sleep timer", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            notes(ctx).createNotificationChannel(ch)
            return Notification.Builder(ctx, CHANNEL)
        }
        return (@Suppress("DEPRECATION") Notification.Builder(ctx))
    }

    private fun showCountdown(ctx: Context, at: Long, tvName: String) {
        // Without permission the alarm is still set; only the countdown is hidden.
        if (!allowed(ctx)) return
        // The off time in the locale's own short time format.
        val formatted = DateFormat.getTimeInstance(DateFormat.SHORT)
            .format(Date(at))
        val open = PendingIntent.getActivity(
            ctx, 301, Intent(ctx, MainActivity::class.java), flags(),
        )
        val who = tvName.ifEmpty { "The TV" }
        val b = builder(ctx)
            .setSmallIcon(R.drawable.ic_remote)
            .setContentTitle("$who turns off at $formatted")
            .setContentText("Sleep timer")
            .setWhen(at)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(
                Notification.Action.Builder(
                    null, "+15 min", intent(ctx, EXTEND, 302),
                ).build(),
            )
            .addAction(
                Notification.Action.Builder(
                    null, "Cancel", intent(ctx, CANCEL, 303),
                ).build(),
            )
        // The chronometer counts down to the off time instead of up.
        b.setChronometerCountDown(true)
        // Permission can be revoked after the check; the notice is then silently skipped.
        try {
            notes(ctx).notify(NOTE_ID, b.build())
        } catch (_: SecurityException) {
        }
    }

    /** Tells the user that the sleep timer couldn't turn the TV off. */
    fun showProblem(ctx: Context, text: String) {
        if (!allowed(ctx)) return
        val n = builder(ctx)
            .setSmallIcon(R.drawable.ic_remote)
            .setContentTitle("The sleep timer couldn't turn the TV off")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        // Same as for the countdown: a revoked permission just drops this notice.
        try {
            notes(ctx).notify(RESULT_ID, n)
        } catch (_: SecurityException) {
        }
    }

    /** Removes the countdown notification. */
    fun clearCountdown(ctx: Context) {
        notes(ctx).cancel(NOTE_ID)
    }
}
