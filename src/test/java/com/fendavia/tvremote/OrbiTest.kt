package com.fendavia.tvremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Orbi
import stubs.StandIn
import stubs.TVs

class OrbiTest : AppTest() {
    private val roku = TVs.roku
    private val orbi by lazy { Orbi(app) }

    private fun ask(command: String, args: String = "{}") = orbi.ask(command, JSONObject(args))

    @Test fun onlyOrbiIsServedAndNeedsASavedTv() {
        assertEquals(false to "No TV is saved yet. Open the TV Remote app and add your TV first.", ask("power"))
        save(roku, "roku-1")
        assertEquals(false to "Only the Orbi app can use this.", orbi.ask("power", uid = 10_099))
        assertTrue(roku.sent.isEmpty())
        assertEquals(true to "Saved TVs: roku TV (Roku).", ask("list"))
        assertEquals("""[{"name":"roku TV","brand":"roku","ip":"10.99.0.4","mac":""}]""", ask("export").second)
    }

    @Test fun statusPowerAndVolume() {
        save(roku, "roku-1")
        assertEquals(true to "roku TV is on.", ask("status"))
        assertEquals(false to "roku TV doesn't report its volume to the phone.", ask("volume"))
        assertEquals(true to "roku TV is turning off.", ask("off"))
        assertEquals(true to "roku TV is off (asleep).", ask("status"))
        assertEquals(true to "roku TV is on.", ask("on"))
        assertEquals(true to "roku TV is turning off.", ask("power"))
        roku.state = StandIn.State.OFF
        assertEquals(true to "roku TV is off or not on this Wi-Fi.", ask("status"))

        TVs.samsung.tokens.add("100000")
        save(TVs.samsung, "samsung-1", token = "100000")
        assertEquals(true to "samsung TV is on. The volume is 12.", ask("status", """{"tv":"samsung"}"""))
        assertEquals(true to "Set the volume on samsung TV to 100.", ask("volume", """{"tv":"samsung","level":150}"""))
        assertEquals(100, TVs.samsung.volume)
    }

    @Test fun typingChannelsAppsInputsAndButtons() {
        save(roku, "roku-1")
        val long = "a".repeat(130)
        assertEquals(true to "Typed \"${"a".repeat(120)}\" on roku TV.", ask("type", """{"text":"$long"}"""))
        assertEquals("search \"${"a".repeat(120)}\"", roku.sent.last())
        roku.sent.clear()
        assertEquals(true to "Changed roku TV to channel 1215.", ask("channel", """{"number":"12-1 57"}"""))
        assertEquals(listOf("1", "2", "1", "5").map { "keypress Lit_$it" } + "keypress Select", roku.sent.toList())
        assertEquals(true to "Opened Netflix on roku TV.", ask("app", """{"app":"the Netflix app"}"""))
        assertTrue(ask("app", """{"app":"Foo"}""").second.startsWith("I don't know that app. I can open Netflix, YouTube"))
        assertEquals(false to "Which input? I can switch to HDMI 1, 2, 3 or 4, or to live TV.", ask("input", """{"input":"hdmi 7"}"""))
        roku.sent.clear()
        assertEquals(true to "Pressed back 10 times on roku TV.", ask("Back", """{"steps":15}"""))
        assertEquals(List(10) { "keypress Back" }, roku.sent.toList())
        assertEquals(false to "roku TV doesn't have that button.", ask("source"))
        assertEquals(false to "I don't know the TV button \"jump\".", ask("jump"))
    }

    @Test fun picksTheTvByNameOrTheLastUsed() {
        store.upsert(Tv("roku-1", "Bedroom", roku.ip, "", "", "", Brands.ROKU))
        store.upsert(Tv("vizio-1", "Kitchen", TVs.vizio.ip, "", "", "", Brands.VIZIO))
        assertEquals(true to "Paused Bedroom.", ask("play_pause", """{"tv":"the bedroom TV"}"""))
        assertEquals(true to "Playing on Bedroom.", ask("play_pause"))
        assertEquals(false to "Kitchen hasn't been paired yet. Open the TV Remote app once and connect to it there.",
            ask("mute", """{"tv":"kitchen"}"""))
        assertEquals(false to "I couldn't find a TV called \"den\". Saved TVs: Bedroom, Kitchen.", ask("mute", """{"tv":"den"}"""))
    }
}
