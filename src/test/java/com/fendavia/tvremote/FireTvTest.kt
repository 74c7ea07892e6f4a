package com.fendavia.tvremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Page
import stubs.TVs

class FireTvTest : AppTest() {
    private val tv = TVs.fire
    private val id = "firetv-10.99.0.6"

    @Test fun allowOnceThenKeysTypingAppsAndPower() {
        save(tv, id)
        val screen = screen()
        val a = screen.get()
        assertEquals(Brands.pairingHint(Brands.FIRE_TV), Page.state("pairing").json.getString("message"))
        Page.state("connected")
        assertEquals("paired", store.get(id)!!.token)

        ok(a, "key", """{"key":"KEY_HOME"}""")
        ok(a, "textStart")
        ok(a, "text", """{"text":"hi there"}""")
        ok(a, "text", """{"text":"hi they're","submit":true}""")
        ok(a, "app", """{"app":"netflix"}""")
        assertEquals(JSONObject().put("turning", "toggle").toString(), ok(a, "power").toString())
        assertEquals(listOf("shell:input keyevent 3", "shell:input text 'hi%sthere'", "shell:input keyevent 67 67",
            "shell:input text 'y'\\''re'", "shell:input keyevent 66",
            "shell:for p in com.netflix.ninja; do if pm path \$p >/dev/null 2>&1; then monkey -p \$p -c android.intent.category.LAUNCHER 1 >/dev/null 2>&1; break; fi; done",
            "shell:input keyevent 26"), tv.sent.toList())

        // Back again: the kept key is signed and let straight in.
        screen.pause().stop()
        screen.start().resume()
        Page.state("connected", Page.heard.size)
        assertEquals(1, tv.shown.size)
    }

    @Test fun aRefusedPhoneIsTold() {
        tv.allow = false
        save(tv, id)
        open()
        assertTrue(Page.state("error").json.getString("message").startsWith("The Fire TV didn't allow this phone."))
    }

    @Test fun orbiSwitchesTheInput() {
        save(tv, id, token = "paired")
        assertEquals(true to "Switched firetv TV to HDMI 1.", remote("input", "input" to "hdmi 1"))
        assertEquals("shell:input keyevent 243", tv.sent.last())
    }
}
