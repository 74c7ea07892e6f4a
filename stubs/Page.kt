// Stand-in for the page's script engine (see README): a shadow of WebView that hears every
// script the app hands the page, and a client that calls the page's Android bridge the way
// assets/index.html does and reads the answers and events it gets back.
package stubs

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.json.JSONTokener
import com.fendavia.tvremote.MainActivity
import com.fendavia.tvremote.R
import com.fendavia.tvremote.RemoteBar
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        if (realView === Page.current) Page.heard(script, callback)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun performHapticFeedback(hapticFeedbackConstant: Int): Boolean {
        if (Lan.echo) println("phone: a haptic tap")
        return super.performHapticFeedback(hapticFeedbackConstant)
    }
}

/** What the page received: an event or the answer to a call. */
data class Heard(val kind: String, val name: String, val ok: Boolean, val data: Any?) {
    val json get() = data as? JSONObject ?: JSONObject()
}

object Page {
    val heard = CopyOnWriteArrayList<Heard>()
    /** What window.__back() answers, for the Back button; null: as index.html answers it. */
    @Volatile var backAnswer: String? = null
    private val ids = AtomicInteger()
    /** The page of the screen in front; scripts for screens that are gone are not heard. */
    @Volatile var current: WebView? = null
    private var clock = System.currentTimeMillis()

    private val EVENT = Regex("""^window\.__event && window\.__event\("(\w+)", (.*)\)$""", RegexOption.DOT_MATCHES_ALL)
    private val RESOLVE = Regex("""^window\.__resolve && window\.__resolve\("(\w+)", (true|false), (.*)\)$""", RegexOption.DOT_MATCHES_ALL)

    fun heard(script: String, callback: ValueCallback<String>?) {
        EVENT.find(script)?.let { m ->
            add(Heard("event", m.groupValues[1], true, JSONTokener(m.groupValues[2]).nextValue()))
        }
        RESOLVE.find(script)?.let { m ->
            add(Heard("resolve", m.groupValues[1], m.groupValues[2] == "true", JSONTokener(m.groupValues[3]).nextValue()))
        }
        if (script.contains("__back")) callback?.onReceiveValue(backAnswer ?: back())
    }

    /** index.html's __back: an open code dialog is cancelled (true); else nothing is open (false). */
    private fun back(): String {
        val open = heard.lastOrNull { it.kind == "event" && (it.name == "askCode" || it.name == "closeCode") }?.name == "askCode"
        if (open) send(current!!.context as Activity, "pairCancel")
        return open.toString()
    }

    private fun add(h: Heard) {
        heard.add(h)
        if (Lan.echo) println("page <- ${h.kind} ${h.name}${if (h.kind == "resolve") if (h.ok) " ok" else " failed" else ""} ${h.data}")
    }

    fun web(activity: Activity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** The page finished loading, as the browser reports it. */
    fun loaded(activity: Activity) {
        val web = web(activity)
        current = web
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
    }

    /** The app's screen as Android starts it, its page loaded as soon as it is created. */
    fun open(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).create().also { loaded(it.get()) }.start().postCreate(null).resume().visible()

    /** The person presses a button of one of the app's notifications, by its label. */
    fun press(ctx: Context, label: String) {
        val notes = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        notes.flatMap { it.actions?.toList().orEmpty() }.firstOrNull { it.title.toString() == label }?.let { return it.actionIntent.send() }
        for (note in notes) {
            if (click(note.contentView?.apply(ctx, FrameLayout(ctx)) ?: continue, label)) return
        }
        throw IllegalArgumentException("No notification button \"$label\"")
    }

    private fun click(view: View, label: String): Boolean {
        val buttons = ArrayList<View>().also { view.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
        return buttons.firstOrNull { (it as? Button)?.text.toString() == label }?.performClick() != null
    }

    private var widget: Int? = null

    /** The person presses a button of the remote-bar widget, placed on the home screen at first use. */
    fun widget(ctx: Context, label: String) {
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widget ?: widgets.createWidget(RemoteBar::class.java, R.layout.remote_bar_widget).also { widget = it }
        if (!click(widgets.getViewFor(id), label)) throw IllegalArgumentException("No widget button \"$label\"")
    }

    /** The next alarm the app set goes off now, as if its time had come. */
    fun alarm(ctx: Context) {
        val alarms = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm() ?: throw IllegalStateException("No alarm is set"))
    }

    /** Hands one call to the page's Android bridge; returns its id. */
    fun send(activity: Activity, method: String, args: JSONObject = JSONObject()): String {
        val id = "c${ids.incrementAndGet()}"
        val bridge = shadowOf(web(activity)).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java)
            .invoke(bridge, id, method, args.toString())
        return id
    }

    private var toasts = 0

    /** Lets the main looper run what is due, its clock kept in step with the real one. */
    fun pump() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clock).coerceAtLeast(0)))
        clock = now
        // What the app says in a toast (the remote bar's failures), for the person at the start.
        if (Lan.echo && ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** Pumps for that long. */
    fun pumpFor(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) { pump(); Thread.sleep(20) }
    }

    /** Pumps until [test] holds, at most [seconds]. */
    fun <T> until(seconds: Long = 20, test: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            pump()
            test()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out; the page heard: ${heard.joinToString("\n")}")
    }

    /** A call and its answer. */
    fun call(activity: Activity, method: String, args: JSONObject = JSONObject(), seconds: Long = 40): Heard {
        val id = send(activity, method, args)
        return until(seconds) { heard.firstOrNull { it.kind == "resolve" && it.name == id } }
    }

    /** The first event of that name after [from] received items, waiting for it. */
    fun event(name: String, from: Int = 0, seconds: Long = 20, test: (Heard) -> Boolean = { true }): Heard =
        until(seconds) { heard.drop(from).firstOrNull { it.kind == "event" && it.name == name && test(it) } }

    /** Waits for a state event with this state. */
    fun state(state: String, from: Int = 0, seconds: Long = 30, test: (Heard) -> Boolean = { true }): Heard =
        event("state", from, seconds) { it.json.optString("state") == state && test(it) }
}
