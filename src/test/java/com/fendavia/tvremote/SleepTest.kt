package com.fendavia.tvremote

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Page
import stubs.StandIn
import stubs.TVs

class SleepTest : AppTest() {
    private val notes get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val roku = TVs.roku

    @Before fun allowNotifications() = shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)

    private fun at(answer: Any?) = (answer as JSONObject).getLong("sleepAt")

    @Test fun setReadExtendAndCancel() {
        val a = open()
        assertEquals("Add a TV first.", error(a, "sleepSet", """{"minutes":30}"""))
        save(roku, "roku-YJ00RK000004")
        val before = System.currentTimeMillis()
        val set = at(ok(a, "sleepSet", """{"minutes":500}"""))
        assertTrue(set - before in 360 * 60_000L..360 * 60_000L + 5000)
        assertEquals(set, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertTrue(notes.getNotification(8).extras.getString("android.title")!!.startsWith("roku TV turns off at"))
        assertEquals(set, at(ok(a, "sleepGet")))
        assertEquals(set + 20 * 60_000L, at(ok(a, "sleepExtend", """{"minutes":20}""")))

        assertEquals(0L, at(ok(a, "sleepCancel")))
        assertEquals(0L, store.sleepAt)
        assertNull(alarms.peekNextScheduledAlarm())
        assertNull(notes.getNotification(8))
        val fromNow = at(ok(a, "sleepExtend"))
        assertTrue(fromNow - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
    }

    @Test fun theNotificationButtonsExtendAndCancel() {
        save(roku, "roku-YJ00RK000004")
        val a = open()
        val set = at(ok(a, "sleepSet", """{"minutes":30}"""))
        Page.press(app, "+15 min")
        Page.until { if (store.sleepAt == set + 15 * 60_000L) true else null }
        Page.press(app, "Cancel")
        Page.until { if (store.sleepAt == 0L) true else null }
        assertNull(notes.getNotification(8))
    }

    @Test fun theAlarmTurnsTheTvOffOnce() {
        save(roku, "roku-YJ00RK000004")
        SleepTimer.start(app, 30, "roku TV")
        Page.alarm(app)
        Page.until { if (roku.state == StandIn.State.STANDBY) true else null }
        assertEquals(listOf("keypress PowerOff"), roku.sent.toList())
        assertEquals(0L, store.sleepAt)
        assertNull(notes.getNotification(8))
        // A second fire finds the timer gone.
        app.sendBroadcast(android.content.Intent(app, SleepReceiver::class.java).setAction(SleepTimer.FIRE))
        Page.pumpFor(1.0)
        assertEquals(1, roku.sent.size)
    }

    @Test fun aMomentAlreadyPastFiresAtOnceAndAFailureIsShown() {
        save(TVs.vizio, "vizio-LTMVZ0000005")
        store.sleepAt = System.currentTimeMillis() - 1000
        store.sleepTv = "vizio TV"
        SleepTimer.schedule(app)
        val problem = Page.until { notes.getNotification(9) }
        assertEquals("vizio TV hasn't been paired yet. Open the TV Remote app once and connect to it there.",
            problem.extras.getString("android.text"))
        assertEquals(0L, store.sleepAt)
    }
}
