package com.fendavia.tvremote

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Lan
import stubs.Page
import stubs.TVs

class GuideTest : AppTest() {
    private fun rows(a: android.app.Activity, args: String) =
        (ok(a, "guide", args) as JSONArray).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }

    @Test fun broadcastTodayAndTomorrowWithSavedChannelNumbers() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        Lan.noWifi(app)
        val a = open()
        assertEquals("4.1", (ok(a, "setChannel", """{"network":" NBC ","number":" 4.1 xyz"}""") as JSONObject).getString("NBC"))
        assertEquals("123.45", (ok(a, "setChannel", """{"network":"CBS","number":"123.4567"}""") as JSONObject).getString("CBS"))
        assertTrue((ok(a, "setChannel", """{"network":"CBS","number":""}""") as JSONObject).isNull("CBS"))

        val today = rows(a, """{"kind":"tv","day":0}""")
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        assertTrue(today.single { it.getString("show") == "Around the Clock" }.getBoolean("onNow"))
        assertTrue(today.all { it.getString("show") == "Around the Clock" || !it.getBoolean("onNow") || it.getInt("start") <= now })
        assertTrue(today.none { it.getString("show") == "Morning Table" && now >= 9 * 60 })
        today.forEach { assertEquals(if (it.getString("network") == "NBC") "4.1" else null, it.opt("channel").takeIf { c -> c != JSONObject.NULL }) }

        val tomorrow = rows(a, """{"kind":"tv","day":1}""")
        assertEquals("6:30 PM", tomorrow.single { it.getString("show") == "Evening Report" }.getString("time"))
        assertTrue(tomorrow.none { it.getBoolean("onNow") })
        assertEquals(tomorrow.toString(), rows(a, """{"kind":"tv","day":7}""").toString())

        // On Central time listings move an hour earlier.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        assertEquals("5:30 PM", rows(a, """{"kind":"tv","day":1}""").single { it.getString("show") == "Evening Report" }.getString("time"))
    }

    @Test fun streamingIsGroupedPerShowAndApp() {
        Lan.noWifi(app)
        val a = open()
        val today = rows(a, """{"kind":"streaming","day":0}""")
        val first = today.first()
        assertEquals("Tidewater", first.getString("show"))
        assertEquals("3 new episodes", first.getString("episode"))
        assertEquals("netflix", first.getString("app"))
        assertTrue(today.single { it.getString("show") == "Small Town Lights" }.getString("episode").startsWith("S1 E"))
    }

    @Test fun aFailingServerIsSaid() {
        TVs.guide.failing = 503
        Lan.noWifi(app)
        assertEquals("The guide isn't available right now (error 503). Try again in a minute.",
            error(open(), "guide", """{"kind":"tv"}"""))
    }

    @Test fun tuneSwitchesToLiveTvAndSendsTheDigits() {
        TVs.samsung.tokens.add("100000")
        save(TVs.samsung, "0f3b9a52-samsung-10.99.0.2", token = "100000")
        val a = open()
        Page.state("connected")
        ok(a, "tune", """{"number":"7.1"}""")
        sentTo(TVs.samsung, "Click KEY_ENTER")
        assertEquals(listOf("Click KEY_TV", "Click KEY_7", "Click KEY_PLUS100", "Click KEY_1", "Click KEY_ENTER"), TVs.samsung.sent.toList())
        assertEquals("No channel number saved for that network. Tap the channel tag to add one.", error(a, "tune", """{"number":""}"""))

        save(TVs.roku, "roku-YJ00RK000004")
        val from = Page.heard.size
        ok(a, "select", """{"id":"roku-YJ00RK000004"}""")
        Page.state("connected", from) { it.json.getString("tvId") == "roku-YJ00RK000004" }
        ok(a, "tune", """{"number":"7.1"}""")
        assertEquals(listOf("keypress Lit_7", "keypress Lit_1", "keypress Select"), TVs.roku.sent.toList())
    }
}
