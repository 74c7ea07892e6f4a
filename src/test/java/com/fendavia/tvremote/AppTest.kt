package com.fendavia.tvremote

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.Lan
import stubs.Page
import stubs.StandIn
import stubs.TVs

/** The phone on the TV network's Wi-Fi, the stand-in TVs fresh, and the page's ears clear. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val store by lazy { TvStore(app) }

    @Before fun network() {
        Lan.wifi(app)
        TVs.ready()
        Page.heard.clear()
        // A fresh process: nothing cached from an earlier test.
        (Guide::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(Guide) as MutableMap<*, *>).clear()
    }

    private val screens = ArrayList<ActivityController<MainActivity>>()

    /** Closes the screens and waits for their work to end, so none of it reaches the next test. */
    @After fun close() {
        screens.forEach { screen ->
            runCatching { screen.pause().stop().destroy() }
            for (name in listOf("io", "keyQueue")) {
                val pool = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(screen.get())
                (pool as ExecutorService).awaitTermination(30, TimeUnit.SECONDS)
            }
        }
        Page.current = null
        Page.pump()
    }

    /** The app's screen, started as Android starts it, its page loaded. */
    protected fun screen(): ActivityController<MainActivity> =
        Page.open().also { screens.add(it) }

    protected fun open(): Activity = screen().get()

    protected fun save(tv: StandIn, id: String, mac: String = "", token: String = "", port: Int = 0): Tv =
        store.upsert(Tv(id, "${tv.brand} TV", tv.ip, mac, "", token, tv.brand, port))

    /** A page call that must succeed; its answer. */
    protected fun ok(activity: Activity, method: String, args: String = "{}"): Any? {
        val h = Page.call(activity, method, JSONObject(args))
        if (!h.ok) throw AssertionError("$method failed: ${h.data}")
        return h.data
    }

    /** A page call that must fail; its sentence. */
    protected fun error(activity: Activity, method: String, args: String = "{}"): String {
        val h = Page.call(activity, method, JSONObject(args))
        if (h.ok) throw AssertionError("$method answered ${h.data}")
        return h.json.getString("error")
    }

    /** One request through Remote, as Orbi and the sleep timer send it; its sentence. */
    protected fun remote(command: String, vararg extras: Pair<String, Any>): Pair<Boolean, String> {
        val request = Remote.command(command)
        extras.forEach { (k, v) -> if (v is Int) request.putInt(k, v) else request.putString(k, v.toString()) }
        val answer = LinkedBlockingQueue<Pair<Boolean, String>>()
        Remote.submit(app, request) { ok, text -> answer.put(ok to text) }
        return answer.poll(60, TimeUnit.SECONDS) ?: throw AssertionError("Remote didn't answer")
    }

    /** Power from the page turns the TV on, and the screen connects to it. */
    protected fun powerOn(activity: Activity) {
        val from = Page.heard.size
        assertEquals("on", (ok(activity, "power") as JSONObject).getString("turning"))
        Page.state("connected", from, seconds = 40)
    }

    /** A TV that forgot the phone's [token] asks for its code again; the person cancels. */
    protected fun forgottenThenCancelled(tv: StandIn, id: String, token: String) {
        save(tv, id, token = token)
        val activity = open()
        Page.event("askCode")
        Page.send(activity, "pairCancel")
        assertEquals("Pairing cancelled.", Page.state("error").json.getString("message"))
        assertEquals("", store.get(id)!!.token)
    }

    /** Waits until the stand-in was sent this. */
    protected fun sentTo(tv: StandIn, what: String) =
        Page.until { tv.sent.firstOrNull { it == what } }
}
