// The start (see README): the app as a person runs it, with Robolectric playing Android, the
// stand-in TVs on the TV network, and each line of standard input one thing the person does.
package stubs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import com.fendavia.tvremote.MainActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = ArrayList<String>()
    private val keyboard = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    /** The app's screen, null once it closed; [front] while it is in front. */
    private var screen: ActivityController<MainActivity>? = null
    private var front = false
    /** The speech prompt that `voice` opened, until it hears something. */
    private var prompt: ShadowActivity.IntentForResult? = null

    @Test fun run() {
        Lan.echo = true
        Lan.wifi(app)
        TVs.ready()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(keyboard).setSoftInputVisibilityHandler { did("the soft keyboard ${if (it) "shown" else "hidden"}") }
        screen = Page.open()
        front = true
        val orbi = Orbi(app)
        println("TV Remote is running. One line each: METHOD {json} (a page call), orbi COMMAND {json}, wait SECONDS, press LABEL (a notification button), widget LABEL, alarm, tv BRAND ACTION, phone VOLUME_UP|VOLUME_DOWN|BACK, phone wifi off|on, say TEXT, home, or open.")

        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }.apply { isDaemon = true }.start()
        while (true) {
            Page.pump()
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == END) break
            if (line.isEmpty() || line.startsWith("#")) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (word) {
                    "wait" -> Page.pumpFor(rest.toDouble())
                    "orbi" -> orbi.ask(rest.substringBefore(' '), rest.substringAfter(' ', "").let { if (it.isBlank()) JSONObject() else JSONObject(it) })
                    "press" -> Page.press(app, rest)
                    "widget" -> Page.widget(app, rest)
                    "alarm" -> Page.alarm(app)
                    "tv" -> TVs.all.first { it.brand == rest.substringBefore(' ') }.act(rest.substringAfter(' '))
                    "phone" -> phone(rest)
                    "say" -> say(rest)
                    "home" -> home()
                    "open" -> open()
                    else -> {
                        val activity = screen?.get()?.takeIf { front } ?: throw IllegalStateException("the app isn't in front; open brings it")
                        // Like a person, it waits for the screen's answer, or for the TV's code to be asked.
                        val from = Page.heard.size
                        val id = Page.send(activity, word, if (rest.isEmpty()) JSONObject() else JSONObject(rest))
                        calls.add(id)
                        runCatching { Page.until(60) { Page.heard.drop(from).any { it.name == id || it.name == "askCode" }.takeIf { it } } }
                        heardPrompt(activity)
                    }
                }
            } catch (e: Exception) {
                println("? $line: ${e.message}")
            }
        }
        // Input has ended: every call still gets its answer before the app closes.
        runCatching { Page.until(120) { calls.all { id -> Page.heard.any { it.kind == "resolve" && it.name == id } }.takeIf { it } } }
        Page.pumpFor(1.0)
    }

    /** What the phone itself did, for the person. */
    private fun did(what: String) = println("phone: $what")

    /** The phone's own buttons, handed to the screen in front as Android hands them; its Wi-Fi. */
    private fun phone(what: String) {
        when (what) {
            "wifi off" -> { Lan.noWifi(app); return did("off the Wi-Fi, on mobile data") }
            "wifi on" -> { Lan.wifi(app); return did("on the TV network's Wi-Fi as ${Lan.PHONE}/24") }
        }
        val code = BUTTONS[what] ?: throw IllegalArgumentException("no such phone button")
        val activity = screen?.get()?.takeIf { front }
        val used = activity != null && listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { activity.dispatchKeyEvent(KeyEvent(it, code)) }.any { it }
        if (!used && code != KeyEvent.KEYCODE_BACK) did("the phone's own volume ${what.substringAfter('_').lowercase()}")
        if (activity?.isFinishing == true) {
            leave().destroy()
            screen = null
            prompt = null
            Page.current = null
            did("the screen closed")
        }
    }

    /** The speech prompt that `voice` opened, if it opened just now. */
    private fun heardPrompt(activity: Activity) {
        val asked = shadowOf(activity).peekNextStartedActivityForResult() ?: return
        if (asked.intent.action != RecognizerIntent.ACTION_RECOGNIZE_SPEECH) return
        prompt = shadowOf(activity).nextStartedActivityForResult
        did("the speech prompt opened: ${asked.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT)}")
    }

    /** The open speech prompt hears [text] and hands it back to the screen. */
    private fun say(text: String) {
        val asked = prompt ?: throw IllegalStateException("no speech prompt is open; voice opens one")
        prompt = null
        shadowOf(screen!!.get()).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)))
        did("the speech prompt heard \"$text\" and closed")
    }

    /** The screen leaves the front: paused and stopped, its keyboard gone with it. */
    private fun leave(): ActivityController<MainActivity> {
        val left = screen!!.pause().stop()
        front = false
        keyboard.hideSoftInputFromWindow(Page.web(left.get()).windowToken, 0)
        return left
    }

    /** The Home button: the app goes to the background. */
    private fun home() {
        if (!front) throw IllegalStateException("the app isn't in front")
        leave()
        did("the home screen in front, the app in the background")
    }

    /** The app's launcher icon: the screen comes back, or a new one if it was closed. */
    private fun open() {
        if (front) throw IllegalStateException("the app is in front already")
        screen = screen?.restart()?.resume() ?: Page.open()
        front = true
        did("the app in front")
    }

    companion object {
        private const val END = "\u0000end"
        private val BUTTONS = mapOf("VOLUME_UP" to KeyEvent.KEYCODE_VOLUME_UP,
            "VOLUME_DOWN" to KeyEvent.KEYCODE_VOLUME_DOWN, "BACK" to KeyEvent.KEYCODE_BACK)
    }
}
