package com.fendavia.tvremote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Page
import stubs.StandIn
import stubs.TVs

class ScreenTest : AppTest() {
    private val rokuId = "roku-YJ00RK000004"
    private val lgId = "lg-10.99.0.3"

    private fun list(answer: Any?) = (answer as JSONObject).getJSONArray("list").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun chooseEditAndRemoveTvs() {
        save(TVs.roku, rokuId)
        TVs.lg.keys.add("k1")
        save(TVs.lg, lgId, token = "k1")
        val a = open()
        Page.state("connected").also { assertEquals(rokuId, it.json.getString("tvId")) }
        val from = Page.heard.size
        ok(a, "select", """{"id":"$lgId"}""")
        Page.state("connected", from).also { assertEquals(lgId, it.json.getString("tvId")) }
        assertEquals("TV not found.", error(a, "select", """{"id":"nope"}"""))

        val long = "x".repeat(50)
        val edited = list(ok(a, "update", """{"id":"$rokuId","name":"  $long  ","mac":" AA:BB ","ip":"10.99.0.40"}""")).first { it.getString("id") == rokuId }
        assertEquals("x".repeat(40), edited.getString("name"))
        assertEquals("AA:BB", edited.getString("mac"))
        assertEquals("10.99.0.40", edited.getString("ip"))
        val kept = list(ok(a, "update", """{"id":"$rokuId","name":"  ","ip":""}""")).first { it.getString("id") == rokuId }
        assertEquals("x".repeat(40), kept.getString("name"))
        assertEquals("10.99.0.40", kept.getString("ip"))

        // Removing the chosen TV moves on to the next; with none left, it searches.
        val left = ok(a, "remove", """{"id":"$lgId"}""") as JSONObject
        assertEquals(rokuId, left.getString("current"))
        TVs.all.forEach { it.state = StandIn.State.OFF }
        val before = Page.heard.size
        ok(a, "remove", """{"id":"$rokuId"}""")
        Page.state("searching", before)
    }

    @Test fun aTvThatMovedIsFoundByItsIdentity() {
        store.upsert(Tv(rokuId, "Roku", "10.99.0.44", "", "", "", Brands.ROKU))
        open()
        Page.state("connected")
        assertEquals(TVs.roku.ip, store.get(rokuId)!!.ip)
    }

    @Test fun theWatchdogFindsAMovedTvAndAnswersRetry() {
        TVs.roku.state = StandIn.State.OFF
        store.upsert(Tv(rokuId, "Roku", "10.99.0.44", "", "", "", Brands.ROKU))
        val a = open()
        Page.state("off")
        TVs.roku.state = StandIn.State.ON
        // Half a minute of the watchdog's ticks: the sixth looks the TV up again.
        repeat(6) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); Page.pumpFor(0.5) }
        Page.state("connected", seconds = 30)
        assertEquals(TVs.roku.ip, store.get(rokuId)!!.ip)
        val from = Page.heard.size
        ok(a, "reconnect")
        Page.state("connecting", from)
        Page.state("connected", from)
    }

    @Test fun aDroppedConnectionReconnectsWhileInFront() {
        TVs.lg.keys.add("k1")
        save(TVs.lg, lgId, token = "k1")
        open()
        Page.state("connected")
        val from = Page.heard.size
        TVs.lg.act("drop")
        assertEquals("Reconnecting…", Page.state("connecting", from).json.getString("message"))
        Page.state("connected", from)
    }

    @Test fun voiceKeyboardsHapticsVolumeButtonsAndBack() {
        save(TVs.roku, rokuId)
        val a = open()
        Page.state("connected")

        ok(a, "voice")
        Page.pump()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" the news ")))
        assertEquals("the news", Page.event("voiceText").data)
        shadowOf(app).checkActivities(true)
        ok(a, "voice")
        assertTrue((Page.event("toast").data as String).startsWith("Voice typing isn't available."))

        ok(a, "showKeyboard")
        Page.pump()
        assertTrue(shadowOf(a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
        ok(a, "haptic")
        Page.pump()
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(Page.web(a)).lastHapticFeedbackPerformed())

        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        sentTo(TVs.roku, "keypress VolumeDown")
        assertEquals(listOf("keypress VolumeUp", "keypress VolumeDown"), TVs.roku.sent.toList())
        ok(a, "setVolumeKeys", """{"on":false}""")
        assertFalse(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        Page.pumpFor(0.5)
        assertEquals(2, TVs.roku.sent.size)

        // Back goes to the page first; only when the page has nothing open does the screen close.
        Page.backAnswer = "true"
        a.onBackPressed()
        assertFalse(a.isFinishing)
        Page.backAnswer = "false"
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
