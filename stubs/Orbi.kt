// Stand-in for the Orbi app (see README): binds OrbiService and sends it requests over a
// Messenger from a uid that Robolectric's package manager gives to com.fendavia.orbi.
package stubs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.fendavia.tvremote.OrbiService
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

class Orbi(ctx: Context) {
    /** Each answer: the request's what, ok, and the sentence. */
    val answers = ArrayList<Triple<Int, Boolean, String>>()
    private val service = Messenger(Robolectric.buildService(OrbiService::class.java).create().get()
        .onBind(Intent(ctx, OrbiService::class.java)))
    private val replies = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val answer = Triple(msg.what, msg.data.getBoolean("ok"), msg.data.getString("text").orEmpty())
        answers.add(answer)
        if (Lan.echo) println("orbi <- ${if (answer.second) "ok" else "failed"} ${answer.third}")
        true
    })
    private val whats = AtomicInteger()

    init {
        shadowOf(ctx.packageManager).setPackagesForUid(ORBI_UID, OrbiService.ORBI_PACKAGE)
    }

    /** Sends one request (its command and arguments) from [uid]; returns its what. */
    fun send(command: String, args: JSONObject = JSONObject(), uid: Int = ORBI_UID): Int {
        val data = Bundle().apply {
            putString("command", command)
            args.keys().forEach { k -> args.get(k).let { v -> if (v is Int) putInt(k, v) else if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) } }
        }
        val what = whats.incrementAndGet()
        ShadowBinder.setCallingUid(uid)
        service.send(Message.obtain(null, what).apply { this.data = data; replyTo = replies })
        return what
    }

    /** A request and its answer. */
    fun ask(command: String, args: JSONObject = JSONObject(), uid: Int = ORBI_UID): Pair<Boolean, String> {
        val what = send(command, args, uid)
        return Page.until(90) { answers.firstOrNull { it.first == what } }.let { it.second to it.third }
    }

    companion object { const val ORBI_UID = 10_077 }
}
