package com.fendavia.tvremote

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket

// Android TV / Google TV remote control: pair once over TLS, then send keys as
// length-delimited protobuf messages over a second TLS connection.
class AndroidTvDriver(ctx: Context, store: TvStore, tv: Tv) : TvDriver(ctx, store, tv) {

    override val powerToggles = true

    // --- Session state (shared between the caller and the reader thread). ---
    @Volatile private var socket: SSLSocket? = null
    // A single monitor for all output, so concurrent writes can't interleave
    // bytes on the SSL socket mid-frame.
    private val writeLock = Any()
    @Volatile private var out: OutputStream? = null
    @Volatile private var ready = false
    private var active = FEATURES
    // Text-entry state, learned from the TV's ImeShowRequest (type 21). While a
    // text field is focused we send ImeKeyInject with the TV's own counters.
    @Volatile private var fieldCounter = 0L
    @Volatile private var imeCounter = 0L
    @Volatile private var imeKnown = false

    /**
     * Both are needed: socket is set before configuration finishes, and ready stays false until
     * the TV's config arrives.
     */
    override fun isConnected(): Boolean =
        ready && socket != null

    // --- Lifecycle ---------------------------------------------------------

    override fun connect(ui: PairingUi) {
        // After this pairing, a NeedsPairing below re-pairs once more and then gives up. There are
        // at most two pairings per connect.
        if (tv.token.isEmpty()) pair(ui)
        try {
            openRemote()
        } catch (e: NeedsPairing) {
            // Clears the marker in memory and in the store, so a failed pairing doesn't leave a
            // stale "paired".
            forget()
            pair(ui)
            try {
                openRemote()
            } catch (e2: NeedsPairing) {
                throw TvException(
                    "The TV didn't accept the pairing. Tap Retry to try again."
                )
            }
        }
    }

    private fun forget() {
        tv.token = ""
        store.update(tv.id) { it.token = "" }
    }

    // --- TLS plumbing ------------------------------------------------------

    // Open a TLS socket that presents our certificate. The connect is bounded and
    // the handshake is run by the caller (openRemote/pair), both wrapped in try/catch.
    private fun newSocket(port: Int): SSLSocket {
        val sslContext = ClientCert.get(ctx).first
        val s = sslContext.socketFactory.createSocket() as SSLSocket
        try {
            // A 5000 ms bound, so an unreachable address fails quickly instead of waiting on the
            // OS timeout.
            s.connect(InetSocketAddress(tv.ip, port), 5000)
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            throw TvException("Couldn't reach ${tv.name}. Is it on and on the same Wi-Fi?")
        }
        return s
    }

    // --- Pairing sub-protocol ----------------------------------------------

    private fun pairingMessage(field: Int, body: Proto.Writer): ByteArray =
        Proto.Writer()
            .int_(1, 2)      // protocol version
            .int_(2, 200)    // status: 200 = OK
            .message(field, body)
            .toByteArray()

    private fun expect(inp: BufferedInputStream, field: Int): Proto.Msg {
        val p = Proto.readDelimited(inp) ?: throw TvException("The TV ended pairing.")
        val msg = Proto.parse(p)
        // A missing status reads as 0 and is treated as a failure.
        val status = msg.int_(2) ?: 0L
        if (status != 200L) {
            throw TvException(
                when (status) {
                    402L -> "That code was wrong. Tap Retry to get a new code."
                    else -> "The TV stopped pairing (code $status). Tap Retry to try again."
                }
            )
        }
        if (!msg.has(field)) throw TvException("The TV answered unexpectedly while pairing.")
        return msg
    }

    private fun pair(ui: PairingUi) {
        val s = newSocket(6467)
        try {
            // This timeout applies to every read, including the wait for secret_ack after the user
            // has typed the code.
            s.soTimeout = 15000
            s.startHandshake()
            val inp = BufferedInputStream(s.inputStream)
            val out = s.outputStream
            // Sent identically in both the option and configuration messages.
            val enc = Proto.Writer().int_(1, 3).int_(2, 6) // hexadecimal, 6 chars

            // Pairing request
            Proto.writeDelimited(
                out,
                pairingMessage(
                    10,
                    Proto.Writer().string(1, "atvremote").string(2, "Phone Remote")
                ),
            )
            expect(inp, 11) // pairing_request_ack

            // Option
            Proto.writeDelimited(
                out,
                pairingMessage(
                    20,
                    Proto.Writer()
                        .message(1, enc)
                        .int_(3, 1) // preferred role: input
                ),
            )
            expect(inp, 20) // option

            // Configuration
            Proto.writeDelimited(
                out,
                pairingMessage(
                    30,
                    Proto.Writer()
                        .message(1, enc)
                        .int_(2, 1) // client role: input
                ),
            )
            expect(inp, 31) // configuration_ack

            // Secret, derived from both certificates plus the on-screen code.
            val cert = ClientCert.get(ctx).second
            val serverCert = s.session.peerCertificates[0] as X509Certificate
            var prompt = "Type the 6-character code shown on the TV."
            var secret: ByteArray? = null
            // The code is checked locally, so a typo costs no round-trip. After 3 bad entries,
            // pairing stops with an error.
            for (attempt in 0 until 3) {
                val code = ui.askCode("Pair with ${tv.name}", prompt, true, 6)
                    ?: throw TvException("Pairing cancelled.")
                secret = computeSecret(cert, serverCert, code.trim().uppercase())
                if (secret != null) break
                prompt = "That code doesn't match. Check the TV and type it again."
            }
            val finalSecret = secret
                ?: throw TvException("The code didn't match. Tap Retry to try again.")

            Proto.writeDelimited(
                out,
                pairingMessage(40, Proto.Writer().bytes(1, finalSecret)),
            )
            expect(inp, 41) // secret_ack

            // This is only a marker that pairing completed; the credential is the client
            // certificate.
            tv.token = "paired"
            store.update(tv.id) { w -> w.token = "paired" }
        } catch (e: TvException) {
            throw e
        } catch (_: SocketTimeoutException) {
            throw TvException("The TV stopped answering while pairing. Tap Retry.")
        } catch (e: IOException) {
            throw TvException("Lost the connection to the TV while pairing. Tap Retry.")
        } finally {
            try { s.close() } catch (_: Exception) {}
        }
    }

    // --- Remote sub-protocol -----------------------------------------------

    private class NeedsPairing : Exception()

    // Open the remote socket, handshake, and bring the control stream up on a
    // background reader. Throws NeedsPairing if the TV refuses our credentials.
    private fun openRemote() {
        val s = newSocket(6466)
        try {
            s.soTimeout = 10000
            // Any handshake failure counts as "needs pairing", including a TV that rejects our
            // certificate.
            s.startHandshake()
        } catch (e: IOException) {
            try { s.close() } catch (_: Exception) {}
            throw NeedsPairing()
        }
        val inp = BufferedInputStream(s.inputStream)
        socket = s
        out = s.outputStream
        val configured = CountDownLatch(1)
        val reader = Thread {
            try {
                // The 10 s timeout only covers the handshake. Reads here block with no limit,
                // because the TV may stay silent between pings.
                s.soTimeout = 0
                while (true) {
                    val p = Proto.readDelimited(inp) ?: break
                    handle(Proto.parse(p), configured)
                }
            } catch (_: Exception) {
                // stream closed without a condition -> treated as a drop below
            }
            // Captured before clearing so a failure during setup doesn't report a drop; openRemote
            // throws NeedsPairing for that case instead.
            val wasReady = ready
            ready = false
            // Wakes openRemote straight away when the stream ends before configuration, rather
            // than after the full 10 s wait.
            configured.countDown()
            // A reader from an earlier connection must not clear a newer one. close() and a failed
            // write() null the socket first, so their reader skips this and dropped() is never
            // reported twice.
            if (socket === s) {
                socket = null
                out = null
                if (wasReady) dropped()
            }
        }
        reader.isDaemon = true
        reader.start()

        val ok = configured.await(10, TimeUnit.SECONDS)
        /**
         * ready is also checked because the reader counts down when it exits, not only when
         * configured.
         */
        if (!ok || !ready) {
            try { s.close() } catch (_: Exception) {}
            socket = null
            throw NeedsPairing()
        }
    }

    // Runs on the reader thread whenever the TV sends a control message.
    private fun handle(msg: Proto.Msg, configured: CountDownLatch) {
        when {
            msg.has(1) -> {
                // Their configuration. Echo ours and signal active.
                val cfg = msg.msg(1)
                val remote = cfg?.int_(1) ?: 0L
                // Intersect to what both sides support.
                active = if (remote > 0) FEATURES and remote else FEATURES
                val conf = Proto.Writer()
                    .message(
                        1,
                        Proto.Writer()
                            .int_(1, active)
                            .message(
                                2,
                                Proto.Writer()
                                    .string(1, Build.MODEL ?: "Phone")
                                    .string(2, Build.MANUFACTURER ?: "Android")
                                    .int_(3, 1) // app version code
                                    .string(4, "1") // app version name
                                    .string(5, "atvremote")
                                    .string(6, "1.0.0")
                            ),
                    )
                    .toByteArray()
                write(conf)
                ready = true
                configured.countDown()
            }
            msg.has(2) -> {
                // Answer with the active feature set.
                write(Proto.Writer().message(2, Proto.Writer().int_(1, active)).toByteArray())
            }
            msg.has(8) -> {
                // Ping -> pong.
                val id = msg.msg(8)?.int_(1) ?: 0L
                write(Proto.Writer().message(9, Proto.Writer().int_(1, id)).toByteArray())
            }
            msg.has(21) -> {
                // ImeShowRequest -> a text field is focused; record the counters it carries.
                val ime = msg.msg(21)
                // A counter missing from the message keeps its previous value.
                imeCounter = ime?.int_(1) ?: imeCounter
                fieldCounter = ime?.int_(2) ?: fieldCounter
                imeKnown = true
            }
            msg.has(22) -> keyboardShown()
            // Everything else needs no reply.
        }
    }

    private fun write(data: ByteArray) {
        // The stream is captured before the lock, so a concurrent close() can't null it mid-write.
        val o = out ?: throw TvException("Not connected to the TV.")
        try {
            synchronized(writeLock) { Proto.writeDelimited(o, data) }
        } catch (e: IOException) {
            // The reader thread will also exit, but it finds socket already null and doesn't call
            // dropped() again.
            val s = socket
            // A failure while the connection is still being set up is not a drop.
            val wasReady = ready
            socket = null
            out = null
            ready = false
            if (s != null) try { s.close() } catch (_: Exception) {}
            if (wasReady) dropped()
            throw TvException("Lost the connection to the TV. Try again.")
        }
    }

    // RemoteKeyInject: direction 3 = a full press.
    private fun key(code: Int) {
        write(
            Proto.Writer()
                .message(10, Proto.Writer().int_(1, code.toLong()).int_(2, 3))
                .toByteArray()
        )
    }

    override fun sendKey(key: String) {
        val code = AndroidKeys.CODES[key] ?: unsupported()
        key(code)
    }

    override fun launchApp(app: String) {
        val a = Apps.get(app)
        val url = a.android ?: Apps.missing(a, tv)
        write(Proto.Writer().message(90, Proto.Writer().string(1, url)).toByteArray())
    }

    override fun setInput(input: String) {
        key(AndroidKeys.input(input))
    }

    override fun powerOff() {
        key(AndroidKeys.POWER)
    }

    override fun setText(previous: String, text: String) {
        if (imeKnown && text.isNotEmpty()) {
            // Inject the text into the focused field; the TV applies the edit itself.
            val end = (text.length - 1).toLong()
            val batch = Proto.Writer()
                .int_(1, 1)
                .message(2, Proto.Writer().int_(1, end).int_(2, end).string(3, text))
            write(
                Proto.Writer()
                    .message(21, Proto.Writer().int_(1, imeCounter).int_(2, fieldCounter).message(3, batch))
                    .toByteArray()
            )
            return
        }

        // No field known yet: fall back to backspaces plus printable character keys.
        val (backspaces, typed) = Brands.textDiff(previous, text)
        repeat(backspaces) { key(67) }
        for (ch in typed) {
            // Characters without a keycode are skipped, so the TV's text can then differ from
            // ours.
            val code = charKey(ch) ?: continue
            key(code)
        }
    }

    override fun submitText() {
        key(66)
    }

    override fun voiceKey(down: Boolean) {
        // KEYCODE_ASSIST on press; nothing is sent on release.
        if (down) key(219)
    }

    // A typable character -> Android keycode, or null if it has none here.
    private fun charKey(ch: Char): Int? {
        val c = Character.toLowerCase(ch).code
        return when {
            // 'a' (97) maps to 29 and '0' (48) maps to 7. The input is lowercased first and no
            // shift is sent, so case is lost.
            c in 97..122 -> c - 68            // a-z -> KEYCODE_A..KEYCODE_Z
            c in 48..57 -> c - 41             // 0-9 -> KEYCODE_0..KEYCODE_9
            c == 32 -> 62                      // space
            c == 46 -> 56                      // .
            c == 44 -> 55                      // ,
            c == 45 -> 69                      // -
            c == 39 -> 75                      // '
            c == 47 -> 76                      // /
            c == 64 -> 77                      // @
            else -> null
        }
    }

    override fun close() {
        val s = socket
        socket = null
        out = null
        ready = false
        // Clearing socket first stops the reader from reporting this intentional close as a drop.
        if (s != null) try { s.close() } catch (_: Exception) {}
    }

    companion object {
        // Feature bits this remote requests.
        private const val FEATURES = 615L

        // Raw bytes for a pairing-secret hash: unsigned, no sign-padding byte.
        private fun unsigned(n: BigInteger): ByteArray {
            var b = n.toByteArray()
            // Drops BigInteger's leading sign byte. size > 1 keeps zero as a single 00 byte.
            if (b.size > 1 && b[0].toInt() == 0) b = b.copyOfRange(1, b.size)
            return b
        }

        // "0A0B..." -> bytes, for the RSA exponent octets being folded in.
        private fun hex(s: String): ByteArray {
            var h = s
            // "3" becomes "03", so every hex digit pair fills one byte.
            if (h.length % 2 == 1) h = "0$h"
            val out = ByteArray(h.length / 2)
            for (i in out.indices) {
                out[i] = h.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            return out
        }

        // RSA pairing secret: SHA-256 over the client key (unsigned modulus, then
        // exponent), the server key in the same form, then the last four hex
        // digits of the code. The first byte of the digest must match the first
        // two hex digits of the code, or the code was mistyped.
        fun computeSecret(client: X509Certificate, server: X509Certificate, code: String): ByteArray? {
            if (code.length != 6 || code.any { it !in "0123456789ABCDEF" }) return null
            val c = client.publicKey as RSAPublicKey
            val s = server.publicKey as RSAPublicKey
            val md = MessageDigest.getInstance("SHA-256")
            // The "0" prefix plus hex()'s odd-length padding gives whole bytes: exponent 65537 is
            // "10001", becomes "010001" and hashes as 01 00 01.
            md.update(unsigned(c.modulus)); md.update(hex("0" + c.publicExponent.toString(16)))
            md.update(unsigned(s.modulus)); md.update(hex("0" + s.publicExponent.toString(16)))
            // Only the last four digits are hashed. For code "A1B2C3" that is the bytes B2 C3.
            md.update(hex(code.substring(2)))
            val digest = md.digest()
            // With "A1B2C3", digest[0] must equal 0xA1. toByte() wraps 161 to -95, matching the
            // signed byte. A wrong code still passes this check 1 time in 256, and then the TV
            // rejects it with 402.
            return if (digest[0] == code.substring(0, 2).toInt(16).toByte()) digest else null
        }
    }
}
