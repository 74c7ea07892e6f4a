package com.fendavia.tvremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Lan
import stubs.Page
import stubs.StandIn
import stubs.TVs

class DiscoveryTest : AppTest() {
    private val ids = mapOf(
        "10.99.0.2" to "0f3b9a52-samsung-10.99.0.2", "10.99.0.3" to "lg-10.99.0.3", "10.99.0.4" to "roku-YJ00RK000004",
        "10.99.0.5" to "vizio-LTMVZ0000005", "10.99.0.6" to "firetv-10.99.0.6", "10.99.0.7" to "atv-10.99.0.7",
    )

    private fun list(tvs: Any?) = (tvs as JSONObject).getJSONArray("list").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }

    @Test fun firstStartSavesWhatItFindsAndConnectsToTheFirst() {
        TVs.all.filter { it !== TVs.roku }.forEach { it.state = StandIn.State.OFF }
        open()
        Page.state("searching")
        Page.state("connected")
        assertEquals(listOf("roku-YJ00RK000004"), store.all().map { it.id })
    }

    @Test fun firstStartWithoutWifiOrWithNothingFound() {
        Lan.noWifi(app)
        open()
        assertEquals("Connect this phone to your home Wi-Fi.", Page.state("nowifi").json.getString("message"))
        close()
        Lan.wifi(app)
        TVs.all.forEach { it.state = StandIn.State.OFF }
        open()
        Page.state("notfound")
    }

    @Test fun searchFindsEveryTvAndKeepsOneRecordEach() {
        store.upsert(Tv("roku-YJ00RK000004", "Roku", "10.99.0.4", "", "", "", Brands.ROKU))
        val a = open()
        Page.state("connected")
        val found = list((ok(a, "scan") as JSONObject).get("tvs"))
        assertEquals(ids.values.toSet(), found.map { it.getString("id") }.toSet())
        assertEquals(setOf(Brands.SAMSUNG, Brands.LG, Brands.ROKU, Brands.VIZIO, Brands.FIRE_TV, Brands.ANDROID_TV),
            found.map { it.getString("brand") }.toSet())
        assertEquals(6, list((ok(a, "scan") as JSONObject).get("tvs")).size)
    }

    @Test fun addByAddress() {
        Lan.noWifi(app)
        val a = open()
        Lan.wifi(app)
        for ((ip, id) in ids) {
            assertEquals(id, (ok(a, "addIp", """{"ip":" $ip "}""") as JSONObject).getString("current"))
            ok(a, "remove", """{"id":"$id"}""")
        }
        assertEquals("Enter an address like 192.168.1.50", error(a, "addIp", """{"ip":"10.99.0"}"""))
        assertEquals("No supported TV answered at 10.99.0.9. Make sure it's on and on the same Wi-Fi.",
            error(a, "addIp", """{"ip":"10.99.0.9"}"""))
    }
}
