package com.fendavia.tvremote

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Lan
import stubs.Page

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Page.heard.clear() }

    @Test fun theAppStartsAndAnswersInit() {
        Lan.wifi(app)
        TvStore(app).upsert(Tv("tv-1", "Den TV", "10.99.0.9", "", "", "", Brands.ROKU))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("file:///android_asset/index.html", shadowOf(Page.web(activity)).lastLoadedUrl)
        Page.loaded(activity)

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
