package com.fendavia.tvremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Page
import stubs.StandIn
import stubs.TVs

class RokuTest : AppTest() {
    private val tv = TVs.roku
    private val id = "roku-YJ00RK000004"

    @Test fun keysTypingAppsAndPowerOnARoku() {
        save(tv, id, mac = tv.mac)
        val a = open()
        Page.state("connected")
        RokuDriver.KEYS.keys.forEach { ok(a, "key", """{"key":"$it"}""") }
        assertEquals(RokuDriver.KEYS.values.map { "keypress $it" }, tv.sent.toList())
        assertEquals("That button isn't available on this TV.", error(a, "key", """{"key":"KEY_SOURCE"}"""))

        tv.field = ""
        ok(a, "textStart")
        ok(a, "text", """{"text":"the cat"}""")
        ok(a, "text", """{"text":"the car"}""")
        ok(a, "text", """{"text":"the car","submit":true}""")
        assertEquals("search \"the car\"", tv.sent.last())

        ok(a, "app", """{"app":"youtube"}""")
        assertEquals("launch 837", tv.sent.last())
        assertEquals("Disney+ can't be opened on roku TV from the phone.", error(a, "app", """{"app":"disney"}"""))

        assertEquals("off", (ok(a, "power") as JSONObject).getString("turning"))
        assertEquals(StandIn.State.STANDBY, tv.state)
        powerOn(a)
        assertEquals(StandIn.State.ON, tv.state)
    }

    @Test fun orbiTogglesPlayAndPause() {
        save(tv, id)
        assertEquals(true to "Paused roku TV.", remote("play_pause"))
        assertEquals(true to "Playing on roku TV.", remote("play_pause"))
        assertEquals(listOf("keypress Play", "keypress Play"), tv.sent.toList())
    }
}
