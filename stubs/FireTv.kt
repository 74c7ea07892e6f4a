// Stand-in for a Fire TV (see README): the ADB wire protocol on TCP 5555, with the
// "Allow USB debugging?" box for keys it doesn't trust yet; shell commands are kept, not run.
package stubs

import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/**
 * Plays an adb device on TCP 5555: a CNXN gets a fresh AUTH token, a token signed by a trusted key
 * connects, and a sent public key is trusted and connected only when allow is true, after show
 * reports the box. Unlike a real adbd, an OPEN runs nothing and gets OKAY then CLSE with no
 * output, except that input keyevent 26 toggles state between ON and STANDBY, and incoming
 * headers' magic and checksum are never checked.
 */
class FireTv(ip: String, mac: String) : StandIn("firetv", ip, mac) {
    /** Keys it trusts. */
    val trusted = CopyOnWriteArrayList<PublicKey>()
    /** The person at the TV answers OK (true) or Cancel on the box. */
    @Volatile var allow = true
    private var server: ServerSocket? = null

    override fun reset() {
        super.reset()
        trusted.clear(); allow = true
    }

    override fun act(what: String) = when (what) {
        "allow", "refuse" -> allow = what == "allow"
        else -> super.act(what)
    }

    override fun up() {
        val s = ServerSocket(5555, 50, InetAddress.getByName(ip))
        server = s
        Thread {
            while (true) {
                val client = try { s.accept() } catch (_: Exception) { break }
                Thread { runCatching { client.use { serve(it) } } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    override fun down() {
        runCatching { server?.close() }
        super.down()
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        var token = ByteArray(20)
        var nextId = 1
        while (true) {
            val h = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = h.int; val arg0 = h.int; val arg1 = h.int; val len = h.int
            val data = ByteArray(len).also { input.readFully(it) }
            when (cmd) {
                CNXN -> { token = Random.nextBytes(20); send(out, AUTH, 1, 0, token) }
                AUTH -> when (arg0) {
                    2 -> if (trusted.any { verifies(it, token, data) }) connected(out)
                         else { token = Random.nextBytes(20); send(out, AUTH, 1, 0, token) }
                    3 -> {
                        show("Allow USB debugging? ${if (allow) "OK" else "Cancel"}")
                        if (allow) { trusted.add(publicKey(data)); connected(out) }
                        else { token = Random.nextBytes(20); send(out, AUTH, 1, 0, token) }
                    }
                }
                OPEN -> {
                    val command = String(data).trimEnd('\u0000')
                    got(command)
                    if (command == "shell:input keyevent 26") state = if (state == State.ON) State.STANDBY else State.ON
                    val mine = nextId++
                    send(out, OKAY, mine, arg0)
                    send(out, CLSE, mine, arg0)
                }
            }
        }
    }

    private fun connected(out: OutputStream) = send(out, CNXN, 0x01000000, 4096, "device::ro.product.model=AFTMM;\u0000".toByteArray())

    private fun verifies(key: PublicKey, token: ByteArray, signature: ByteArray) = runCatching {
        Signature.getInstance("NONEwithRSA").run { initVerify(key); update(SHA1_DIGEST_INFO + token); verify(signature) }
    }.getOrDefault(false)

    /** adb's public key: base64 of word count, n0inv, modulus and rr little-endian, exponent; then a name. */
    private fun publicKey(data: ByteArray): PublicKey {
        val raw = Base64.getDecoder().decode(String(data).substringBefore(' ').trimEnd('\u0000'))
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.int
        b.int
        val modulus = ByteArray(words * 4).also { b.get(it) }.reversedArray()
        b.position(b.position() + words * 4)
        val exponent = b.int
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(exponent.toLong())))
    }

    private fun send(out: OutputStream, cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) = synchronized(out) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(arg0).putInt(arg1)
            .putInt(data.size).putInt(data.sumOf { it.toInt() and 0xFF }).putInt(cmd.inv()).array()
        out.write(header + data)
        out.flush()
    }

    private companion object {
        fun word(s: String) = ByteBuffer.wrap(s.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).int
        val CNXN = word("CNXN"); val AUTH = word("AUTH"); val OPEN = word("OPEN"); val OKAY = word("OKAY"); val CLSE = word("CLSE")
        val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14)
    }
}
