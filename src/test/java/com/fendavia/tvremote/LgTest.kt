package com.fendavia.tvremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Page
import stubs.StandIn
import stubs.TVs

class LgTest : AppTest() {
    private val tv = TVs.lg
    private val id = "lg-10.99.0.3"

    @Test fun acceptOnceThenButtonsTypingAppsAndPower() {
        save(tv, id)
        val a = open()
        Page.state("pairing").also { assertEquals(Brands.pairingHint(Brands.LG), it.json.getString("message")) }
        Page.state("connected")
        assertEquals(tv.keys.single(), store.get(id)!!.token)

        ok(a, "key", """{"key":"KEY_UP"}""")
        ok(a, "key", """{"key":"KEY_VOLUP"}""")
        ok(a, "key", """{"key":"KEY_SOURCE"}""")
        ok(a, "textStart")
        ok(a, "text", """{"text":"news","submit":true}""")
        ok(a, "app", """{"app":"max"}""")
        sentTo(tv, "launch com.hbo.hbomax")
        assertEquals(listOf("button UP", "volume up", "launch com.webos.app.inputpicker", "insert text \"news\"", "enter",
            "launch com.hbo.hbomax"), tv.sent.toList())
        assertEquals("Peacock can't be opened on lg TV from the phone.", error(a, "app", """{"app":"peacock"}"""))

        // The MAC it told the phone turns it on again.
        assertEquals(tv.mac.lowercase(), Page.until { store.get(id)!!.mac.ifEmpty { null } })
        assertEquals("off", (ok(a, "power") as JSONObject).getString("turning"))
        Page.until { if (tv.state == StandIn.State.OFF) true else null }
        // Once the phone has seen it go, power turns it on.
        Page.state("off", Page.heard.size)
        powerOn(a)
        assertEquals(1, tv.keys.size)
        assertEquals(1, tv.shown.size)
    }

    @Test fun orbiSwitchesInputAndReadsAndSetsTheVolume() {
        tv.keys.add("k1")
        save(tv, id, token = "k1")
        assertEquals(true to "Switched lg TV to HDMI 2.", remote("input", "input" to "HDMI 2"))
        assertEquals("HDMI_2", tv.input)
        assertEquals(true to "lg TV is on. The volume is 20.", remote("status"))
        assertEquals(true to "Set the volume on lg TV to 35.", remote("volume", "level" to 35))
        assertEquals(35, tv.volume)
    }
}
