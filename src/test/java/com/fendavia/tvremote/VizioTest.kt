package com.fendavia.tvremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.Page
import stubs.StandIn
import stubs.TVs

class VizioTest : AppTest() {
    private val tv = TVs.vizio
    private val id = "vizio-LTMVZ0000005"

    @Test fun pinPairingThenKeysAppsAndPower() {
        save(tv, id)
        val a = open()
        val ask = Page.event("askCode")
        assertEquals(false, ask.json.getBoolean("hex"))
        assertEquals(4, ask.json.getInt("length"))
        val wrong = if (tv.pin == "0000") "1111" else "0000"
        Page.send(a, "pairCode", JSONObject().put("code", wrong))
        Page.event("askCode", Page.heard.indexOf(ask) + 1).also { assertEquals("That PIN didn't work. Check the TV and try again.", it.json.getString("message")) }
        Page.send(a, "pairCode", JSONObject().put("code", tv.pin))
        Page.state("connected")
        assertEquals(tv.tokens.single(), store.get(id)!!.token)

        ok(a, "key", """{"key":"KEY_VOLUP"}""")
        ok(a, "app", """{"app":"netflix"}""")
        assertEquals(listOf("paired", "key 5/1", "launch 3/1"), tv.sent.toList())
        assertEquals("Hulu can't be opened on vizio TV from the phone.", error(a, "app", """{"app":"hulu"}"""))
        assertEquals("Typing isn't available on this TV. Use the arrows to pick letters on the TV's keyboard.",
            error(a, "text", """{"text":"abc"}"""))

        assertEquals("off", (ok(a, "power") as JSONObject).getString("turning"))
        assertEquals(StandIn.State.STANDBY, tv.state)
        powerOn(a)
        assertEquals("key 11/1", tv.sent.last())
        assertEquals(1, tv.tokens.size)
    }

    @Test fun aForgottenTokenAsksForThePinAgainAndCancelStops() {
        forgottenThenCancelled(tv, id, "Zforgotten")
        assertNull(tv.pin)
        // Auto-connect holds until a tap.
        Page.pumpFor(6.0)
        assertEquals(1, tv.shown.size)
        assertEquals(1, Page.heard.count { it.name == "askCode" })
    }
}
