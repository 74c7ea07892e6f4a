package com.fendavia.tvremote

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Lan
import stubs.Page

class RemoteBarTest : AppTest() {
    private val notes get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test fun theBarFollowsItsSettingAndTheSavedTvs() {
        Lan.noWifi(app)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        store.upsert(Tv("tv-1", "Den TV", "10.99.0.9", "", "", "", Brands.SAMSUNG))
        val screen = screen()
        val activity = screen.get()
        Page.pump()
        assertNotNull(notes.getNotification(7))

        Page.call(activity, "setBar", JSONObject().put("on", false))
        Page.until { if (notes.getNotification(7) == null) true else null }
        Page.call(activity, "setBar", JSONObject().put("on", true))
        Page.until { notes.getNotification(7) }

        Page.call(activity, "remove", JSONObject().put("id", "tv-1"))
        screen.pause().resume()
        assertNull(notes.getNotification(7))
    }

    @Test fun aPressReachesRemoteWithItsAction() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        store.upsert(Tv("tv-1", "Den TV", "10.99.0.9", "", "", "", Brands.SAMSUNG))
        RemoteBar.refresh(app)
        Page.press(app, "Power")
        // The TV doesn't answer and has no MAC: Remote's power-on says so.
        val text = Page.until { ShadowToast.getTextOfLatestToast() }
        assertEquals(true, text.startsWith("Den TV can't be turned on from the phone yet"))

        // The same bar as a home-screen widget.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(RemoteBar::class.java, R.layout.remote_bar_widget)
        widgets.getViewFor(widget).findViewById<Button>(R.id.rb_mute)!!.performClick()
        Page.until { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("Den TV isn't responding.") } }
    }
}
