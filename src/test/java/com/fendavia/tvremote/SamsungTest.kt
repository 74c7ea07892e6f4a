package com.fendavia.tvremote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import stubs.Page
import stubs.StandIn
import stubs.TVs

class SamsungTest : AppTest() {
    private val tv = TVs.samsung
    private val id = "0f3b9a52-samsung-10.99.0.2"

    @Test fun pairsOnceThenKeysTypingAppsVoiceAndKeyboard() {
        save(tv, id)
        val screen = screen()
        val a = screen.get()
        Page.state("connected")
        assertEquals(1, tv.tokens.size)
        assertEquals(tv.tokens[0], store.get(id)!!.token)

        ok(a, "key", """{"key":"KEY_VOLUP"}""")
        ok(a, "textStart")
        ok(a, "text", """{"text":"abc"}""")
        ok(a, "text", """{"text":"abcd","submit":true}""")
        ok(a, "app", """{"app":"netflix"}""")
        ok(a, "tvVoice", """{"down":true}""")
        ok(a, "tvVoice", """{"down":false}""")
        sentTo(tv, "Release KEY_BT_VOICE")
        assertEquals(listOf("Click KEY_VOLUP", "emit custom.remote.textReceived", "text \"abc\"", "text \"abcd\"", "text done",
            "Press KEY_BT_VOICE", "Release KEY_BT_VOICE"), tv.sent.filter { !it.startsWith("open") })
        assertTrue("open app 3201907018807" in tv.sent)
        tv.raiseKeyboard()
        Page.event("tvKeyboard")

        // Left and come back: the kept token lets it in without asking again.
        screen.pause().stop()
        screen.start().resume()
        Page.state("connected", Page.heard.size)
        assertEquals(1, tv.tokens.size)
        assertEquals(1, tv.shown.size)
    }

    @Test fun powerOffToStandbyAndOnByWakeOnLan() {
        save(tv, id, mac = tv.mac)
        val a = open()
        Page.state("connected")
        assertEquals("off", (ok(a, "power") as JSONObject).getString("turning"))
        assertEquals(StandIn.State.STANDBY, tv.state)
        Page.state("standby")

        tv.state = StandIn.State.OFF
        powerOn(a)
        sentTo(tv, "Wake-on-LAN: turning on")
    }

    @Test fun leavingWhileItTurnsOnEndsTheWaitQuietly() {
        save(tv, id)
        tv.state = StandIn.State.STANDBY
        val screen = screen()
        Page.state("standby")
        assertEquals("on", (ok(screen.get(), "power") as JSONObject).getString("turning"))
        // Leaving while it waits for the TV: the wait ends, and no thread dies of it.
        val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        screen.pause().stop().destroy()
        Page.pumpFor(1.0)
        Thread.setDefaultUncaughtExceptionHandler(before)
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    @Test fun withoutAMacAnOffTvCannotBeTurnedOn() {
        save(tv, id)
        tv.state = StandIn.State.OFF
        val a = open()
        assertTrue(error(a, "power").startsWith("This TV has no MAC address saved"))
    }

    @Test fun aRefusedPhoneIsToldAndLeftAlone() {
        tv.allow = false
        save(tv, id)
        open()
        val refused = Page.state("error")
        assertTrue(refused.json.toString(), refused.json.getString("message").startsWith("The TV blocked this phone."))
        // The watchdog doesn't ask the TV again.
        Page.pumpFor(6.0)
        assertEquals(Page.heard.joinToString("\n"), 1, tv.shown.size)
    }

    @Test fun orbiReadsAndSetsTheVolume() {
        save(tv, id, token = "100000")
        tv.tokens.add("100000")
        assertEquals(true to "samsung TV is on. The volume is 12.", remote("status"))
        assertEquals(true to "Set the volume on samsung TV to 30.", remote("volume", "level" to 30))
        assertEquals(30, tv.volume)
    }
}
