package com.fendavia.tvremote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast

/**
 * The remote bar: an ongoing notification, and the same bar as a home-screen widget, whose
 * buttons run through [Remote] without opening the app.
 */
class RemoteBar : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        manager.updateAppWidget(ids, views(context, R.layout.remote_bar_widget))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val command = intent.getStringExtra(COMMAND)
        if (intent.action != PRESS || command == null) return super.onReceive(context, intent)
        val app = context.applicationContext
        val pending = goAsync()
        Remote.submit(app, Remote.command(command)) { ok, text ->
            if (!ok) Handler(Looper.getMainLooper()).post { Toast.makeText(app, text, Toast.LENGTH_LONG).show() }
            pending.finish()
        }
    }

    companion object {
        const val PRESS = "com.fendavia.tvremote.BAR_PRESS"
        const val COMMAND = "command"
        private const val NOTE_ID = 7
        private const val CHANNEL = "bar"

        /** Each button and the Remote action it runs. */
        private val BUTTONS = linkedMapOf(
            R.id.rb_power to "power", R.id.rb_volup to "volume_up", R.id.rb_voldown to "volume_down",
            R.id.rb_mute to "mute", R.id.rb_home to "home", R.id.rb_play to "play_pause",
        )

        private fun views(ctx: Context, layout: Int) = RemoteViews(ctx.packageName, layout).apply {
            BUTTONS.entries.forEachIndexed { i, (id, command) ->
                val press = Intent(ctx, RemoteBar::class.java).setAction(PRESS).putExtra(COMMAND, command)
                setOnClickPendingIntent(id, PendingIntent.getBroadcast(ctx, 400 + i, press,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
        }

        /** Shows the bar while it is on and a TV is saved; removes it otherwise. */
        fun refresh(ctx: Context) {
            val notes = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val store = TvStore(ctx)
            if (!store.barOn || store.all().isEmpty()) { notes.cancel(NOTE_ID); return }
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notes.createNotificationChannel(NotificationChannel(CHANNEL, "Remote bar", NotificationManager.IMPORTANCE_LOW))
                Notification.Builder(ctx, CHANNEL)
            } else @Suppress("DEPRECATION") Notification.Builder(ctx)
            val open = PendingIntent.getActivity(ctx, 399, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            notes.notify(NOTE_ID, builder
                .setSmallIcon(R.drawable.ic_remote)
                .setCustomContentView(views(ctx, R.layout.remote_bar_note))
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .build())
        }
    }
}
