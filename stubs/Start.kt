// The start (see README): the app as a person runs it, with Robolectric playing Android, the
// stand-in TVs on the TV network, and each line of standard input one thing the person does.
package stubs

import android.Manifest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = ArrayList<String>()

    @Test fun run() {
        Lan.echo = true
        Lan.wifi(app)
        TVs.ready()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Page.open().get()
        val orbi = Orbi(app)
        println("TV Remote is running. One line each: METHOD {json} (a page call), orbi COMMAND {json}, wait SECONDS, press LABEL (a notification button), alarm, or tv BRAND ACTION.")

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
                    "alarm" -> Page.alarm(app)
                    "tv" -> TVs.all.first { it.brand == rest.substringBefore(' ') }.act(rest.substringAfter(' '))
                    else -> {
                        // Like a person, it waits for the screen's answer, or for the TV's code to be asked.
                        val from = Page.heard.size
                        val id = Page.send(activity, word, if (rest.isEmpty()) JSONObject() else JSONObject(rest))
                        calls.add(id)
                        runCatching { Page.until(60) { Page.heard.drop(from).any { it.name == id || it.name == "askCode" }.takeIf { it } } }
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

    companion object { private const val END = "\u0000end" }
}
