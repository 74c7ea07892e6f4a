package com.fendavia.tvremote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Page

class StartTest : AppTest() {
    @Test fun theAppStartsAndAnswersInit() {
        store.upsert(Tv("tv-1", "Den TV", "10.99.0.9", "", "", "", Brands.ROKU))
        val activity = open()
        assertEquals("file:///android_asset/index.html", shadowOf(Page.web(activity)).lastLoadedUrl)

        val init = Page.call(activity, "init")
        assertTrue(init.ok)
        val tvs = init.json.getJSONObject("tvs")
        assertEquals("tv-1", tvs.getString("current"))
        assertEquals("Roku", tvs.getJSONArray("list").getJSONObject(0).getString("brandLabel"))
        assertTrue(init.json.getJSONObject("state").has("state"))
        assertTrue(init.json.getBoolean("volumeKeys"))
        assertEquals(Apps.ALL.size, init.json.getJSONArray("apps").length())
        // Nobody answers at the TV's address.
        Page.state("off")
    }
}
