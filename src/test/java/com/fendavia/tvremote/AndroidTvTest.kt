package com.fendavia.tvremote

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.Page
import stubs.StandIn
import stubs.TVs

class AndroidTvTest : AppTest() {
    private val tv = TVs.androidTv
    private val id = "atv-10.99.0.7"

    @Test fun codePairingThenKeysTypingAppsVoiceAndPower() {
        save(tv, id, mac = tv.mac)
        val a = open()
        val ask = Page.event("askCode")
        assertEquals(true, ask.json.getBoolean("hex"))
        assertEquals(6, ask.json.getInt("length"))
        val code = Page.until { tv.code }
        val mistyped = (if (code[0] == '0') "1" else "0") + code.substring(1)
        Page.send(a, "pairCode", JSONObject().put("code", mistyped))
        Page.event("askCode", Page.heard.indexOf(ask) + 1)
        assertFalse("wrong code" in tv.sent)
        Page.send(a, "pairCode", JSONObject().put("code", code.lowercase()))
        Page.state("connected")
        assertEquals("paired", store.get(id)!!.token)

        ok(a, "key", """{"key":"KEY_HOME"}""")
        ok(a, "textStart")
        ok(a, "text", """{"text":"ab"}""")
        tv.raiseKeyboard()
        Page.event("tvKeyboard")
        ok(a, "text", """{"text":"abc"}""")
        ok(a, "app", """{"app":"youtube"}""")
        ok(a, "tvVoice", """{"down":true}""")
        ok(a, "tvVoice", """{"down":false}""")
        sentTo(tv, "key 219 3")
        assertEquals(listOf("paired", "configured", "pong", "key 3 3", "key 29 3", "key 30 3", "text \"abc\" ime 4 field 7",
            "open https://www.youtube.com", "key 219 3"), tv.sent.toList())

        assertEquals("toggle", (ok(a, "power") as JSONObject).getString("turning"))
        Page.until { if (tv.state == StandIn.State.OFF) true else null }
        // Once the phone has seen it go, power turns it on.
        Page.state("off", Page.heard.size)
        powerOn(a)
        assertEquals(1, tv.shown.size)
    }

    @Test fun aTvThatForgotThePhoneAsksForACodeAgainAndCancelStops() {
        forgottenThenCancelled(tv, id, "paired")
    }

    @Test fun protoRoundTrip() {
        val bytes = Proto.Writer().int_(1, 300).message(2, Proto.Writer().int_(1, 5_000_000_000L).string(2, "x"))
            .bytes(3, byteArrayOf(1, 2)).toByteArray()
        val msg = Proto.parse(bytes)
        assertEquals(300L, msg.int_(1))
        assertEquals(5_000_000_000L, msg.msg(2)!!.int_(1))
        assertNull(msg.int_(4))
        assertFalse(msg.has(4))
        assertNull(msg.msg(2)!!.msg(3))
        val out = java.io.ByteArrayOutputStream()
        Proto.writeDelimited(out, bytes)
        val input = out.toByteArray().inputStream()
        assertArrayEquals(bytes, Proto.readDelimited(input))
        assertNull(Proto.readDelimited(input))
    }
}
