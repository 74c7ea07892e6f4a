/*
 * Drives a TV through the ADB wire protocol over a TCP socket on port 5555. connect opens the
 * socket, exchanges CNXN, answers the AUTH handshake and only then publishes the socket, so a
 * connect must succeed before any action. Each remote action becomes one shell command that
 * shell() runs on its own stream by sending OPEN and pumping packets until the TV closes that
 * stream. send and read frame every packet with a 24-byte little-endian header. The socket, both
 * streams and the stream counter are shared, and connect and shell change them only while holding
 * lock.
 */
package com.fendavia.tvremote

import android.content.Context
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

/**
 * Android Debug Bridge over the LAN (port 5555). The first pairing from this phone shows an
 * "Allow USB debugging?" box on the TV that has to be answered with OK.
 */
class AdbDriver(ctx: Context, store: TvStore, tv: Tv) : TvDriver(ctx, store, tv) {

    override val powerToggles = true

    /**
     * Set only after the handshake ends in CNXN, so isConnected is true only for an authenticated
     * link; close reads it without taking lock.
     */
    @Volatile private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    /**
     * Local stream id for each shell command; it keeps counting across reconnects and is never
     * reset.
     */
    private var nextLocalId = 1
    private val lock = Any()

    override fun isConnected() = socket != null

    override fun connect(ui: PairingUi) {
        synchronized(lock) {
            // A second connect on a live link does nothing.
            if (socket != null) return
            val sock = Socket()
            try {
                sock.connect(InetSocketAddress(tv.ip, 5555), 4_000)
            } catch (e: Exception) {
                runCatching { sock.close() }
                throw TvException("Couldn't reach ${tv.name}. If it's on, turn on ADB debugging: " +
                    "Settings > My Fire TV > Developer Options > ADB debugging.")
            }
            try {
                sock.soTimeout = 10_000
                input = DataInputStream(sock.getInputStream().buffered())
                output = sock.getOutputStream()

                // The connect packet carries the protocol version, the largest payload this side
                // accepts and a NUL-terminated host banner.
                send(CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())

                // First answer a token with a signature; if the TV asks again, send the public key
                // so it shows its confirmation box.
                var keySent = false
                var popupMade = false
                // The first AUTH token gets a signature. A second token means the key wasn't
                // recognised, so the public key is sent and the wait grows to 90 s while the user
                // answers the box. A third token means the user refused. Any non-AUTH, non-CNXN
                // packet is ignored.
                while (true) {
                    val p = read()
                    if (p.cmd == CNXN) break
                    if (p.cmd == AUTH) {
                        when (p.arg0) {
                            AUTH_TOKEN -> if (!keySent) {
                                send(AUTH, AUTH_SIGNATURE, 0, AdbKey.sign(ctx, p.data))
                                keySent = true
                            } else if (!popupMade) {
                                ui.hint(Brands.pairingHint("firetv"))
                                sock.soTimeout = 90_000
                                send(AUTH, AUTH_RSAPUBLICKEY, 0, AdbKey.publicKeyPayload(ctx))
                                popupMade = true
                            } else {
                                throw TvException("The Fire TV didn't allow this phone. Try again " +
                                    "and choose OK on the TV.")
                            }
                            else -> throw TvException("The Fire TV answered unexpectedly.")
                        }
                    }
                }
                // Restores the normal read timeout after the possibly long wait for the user.
                sock.soTimeout = 10_000
                socket = sock
                // Records in the store that this TV has accepted the phone; it is written once, on
                // the first successful connect.
                if (tv.token.isEmpty()) {
                    tv.token = "paired"
                    store.update(tv.id) { it.token = "paired" }
                }
            } catch (e: TvException) {
                cleanup(sock)
                throw e
            } catch (e: SocketTimeoutException) {
                cleanup(sock)
                throw TvException("Timed out waiting for OK on the TV's \"Allow USB debugging?\" " +
                    "box. Try again.")
            } catch (e: IOException) {
                cleanup(sock)
                throw TvException("The Fire TV closed the connection. Check that ADB debugging is " +
                    "on, then try again.")
            }
        }
    }

    /**
     * Nulling the streams makes later send and read calls throw IOException("closed").
     */
    private fun cleanup(sock: Socket) {
        runCatching { sock.close() }
        input = null
        output = null
        socket = null
    }

    override fun close() {
        socket?.let { cleanup(it) }
    }

    /** One shell command on its own short-lived stream (how `adb shell x` works). Output is
     *  discarded; what matters is that it finishes or we time out. */
    private fun shell(command: String) {
        synchronized(lock) {
            val sock = socket ?: throw TvException("Not connected to the TV.")
            try {
                val myId = nextLocalId++
                send(OPEN, myId, 0, "shell:$command\u0000".toByteArray())
                var theirId = 0
                val deadline = System.currentTimeMillis() + 10_000
                // The deadline is checked only between packets, and each read may block for up to
                // the 10 s socket timeout, so the total wait can exceed 10 s.
                while (System.currentTimeMillis() < deadline) {
                    val p = read()
                    // Packets addressed to other stream ids are skipped.
                    if (p.arg1 != myId) continue
                    when (p.cmd) {
                        OKAY -> theirId = p.arg0                       // they accepted our stream
                        // Each output chunk is acknowledged with OKAY so the TV sends the next
                        // one.
                        WRTE -> send(OKAY, myId, p.arg0)               // their output: next chunk
                        CLSE -> {                                      // they closed theirs: done
                            // If OKAY never arrived, the remote id is taken from the CLSE packet
                            // itself.
                            send(CLSE, myId, if (theirId == 0) p.arg0 else theirId)
                            return
                        }
                    }
                }
                // timed out; the command may still run
            } catch (e: Exception) {
                // Any failure, including a timeout inside read, drops the whole connection, not
                // just this stream.
                cleanup(sock)
                dropped()
                throw TvException("Lost the connection to the Fire TV. Try again.")
            }
        }
    }

    override fun sendKey(key: String) {
        val code = AndroidKeys.CODES[key] ?: unsupported()
        shell("input keyevent $code")
    }

    override fun launchApp(app: String) = Apps.get(app).let { a ->
        if (a.fire.isEmpty()) Apps.missing(a, tv)
        // Launch the first candidate package that is installed, all in one command.
        val candidates = a.fire.joinToString(" ")
        // Checks each candidate with pm path and launches only the first installed one through
        // monkey.
        shell("for p in $candidates; do if pm path \$p >/dev/null 2>&1; then " +
            "monkey -p \$p -c android.intent.category.LAUNCHER 1 >/dev/null 2>&1; break; fi; done")
    }

    override fun setInput(input: String) {
        shell("input keyevent ${AndroidKeys.input(input)}")
    }

    override fun powerOff() {
        // KEYCODE_POWER is a power toggle; it gives no state back.
        shell("input keyevent ${AndroidKeys.POWER}")
    }

    override fun setText(previous: String, text: String) {
        val (backspaces, add) = Brands.textDiff(previous, text)
        // One shell command for all backspaces (KEYCODE_DEL), not one per character.
        if (backspaces > 0) {
            // For example, 3 backspaces give "input keyevent 67 67 67".
            shell("input keyevent ${Collections.nCopies(backspaces, "67").joinToString(" ")}")
        }
        if (add.isNotEmpty()) {
            // The device shell splits on spaces, so %s is what `input text` needs for a space.
            shell("input text '" + add
                .replace(" ", "%s")
                .replace("'", "'\\''") + "'")
        }
    }

    override fun submitText() {
        shell("input keyevent 66")              // KEYCODE_ENTER
    }

    private class Packet(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val out = output ?: throw IOException("closed")
        /**
         * The checksum is the sum of the unsigned payload bytes, so bytes 0xFF and 0x01 give 256.
         */
        val sum = data.sumOf { it.toInt() and 0xFF }
        /**
         * The header is six little-endian ints: command, arg0, arg1, payload length, checksum and
         * the command's bitwise inverse.
         */
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size).putInt(sum).putInt(cmd.inv())
            .array()
        out.write(header + data)
        out.flush()
    }

    private fun read(): Packet {
        val input = input ?: throw IOException("closed")
        val h = ByteArray(24).also { input.readFully(it) }
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        // The checksum and inverse fields that follow are not read.
        val cmd = b.int; val a0 = b.int; val a1 = b.int; val len = b.int
        // The length is bounded to 1 MiB before allocating, so a corrupt header can't trigger a
        // huge allocation.
        if (len < 0 || len > 1_048_576) throw IOException("Bad ADB packet")
        val data = ByteArray(len)
        input.readFully(data)
        return Packet(cmd, a0, a1, data)
    }

    companion object {
        private const val VERSION = 0x01000000
        private const val MAX_DATA = 256 * 1024
        /**
         * Packs four ASCII characters little-endian, so the first character lands in the low byte.
         */
        private fun cmd(s: String) = s[0].code or (s[1].code shl 8) or
            (s[2].code shl 16) or (s[3].code shl 24)
        private val CNXN = cmd("CNXN"); private val AUTH = cmd("AUTH")
        private val OPEN = cmd("OPEN"); private val OKAY = cmd("OKAY")
        private val WRTE = cmd("WRTE"); private val CLSE = cmd("CLSE")
        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUBLICKEY = 3
    }
}
