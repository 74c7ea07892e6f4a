package com.fendavia.tvremote

import android.content.Context
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * The phone's own RSA keypair for ADB pairing: generated once and kept in app storage, so the
 * TV keeps recognising this phone.
 */
object AdbKey {
    private const val FILE = "adbkey.der"

    /**
     * Loaded once per process, then served from memory.
     */
    @Volatile private var cached: PrivateKey? = null

    @Synchronized
    fun privateKey(ctx: Context): PrivateKey {
        cached?.let { return it }
        val f = File(ctx.filesDir, FILE)
        // A missing or unreadable file leads to a new key that overwrites it, so the TV asks for
        // approval again.
        val priv = try {
            if (f.exists()) {
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(f.readBytes()))
            } else null
        } catch (e: Exception) { null } ?: run {
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            // Stored as the key's PKCS#8 encoding, which the loader above reads back.
            f.writeBytes(kp.private.encoded)
            kp.private
        }
        cached = priv
        return priv
    }

    /** Sign the AUTH challenge token the way adb does: with the DER DigestInfo for SHA-1 prepended. */
    fun sign(ctx: Context, token: ByteArray): ByteArray {
        // NONEwithRSA pads but does not hash, so the token acts as the SHA-1 digest inside a
        // DigestInfo.
        val sig = Signature.getInstance("NONEwithRSA")
        sig.initSign(privateKey(ctx))
        sig.update(SHA1_DER + token)
        return sig.sign()
    }

    /**
     * The key payload sent with AUTH(3): base64 of adb's RSAPublicKey struct (little-endian words),
     * a space, then "name\u0000".
     */
    fun publicKeyPayload(ctx: Context): ByteArray {
        val priv = privateKey(ctx) as RSAPrivateCrtKey
        val n = priv.modulus
        val e = priv.publicExponent
        // n0inv is -n⁻¹ mod 2³², computed as 2³² minus the inverse.
        val n0inv = BigInteger.ONE.shiftLeft(32).let {
            it.subtract(n.mod(it).modInverse(it)).toLong()
        }
        // rr is (2²⁰⁴⁸)² mod n for the 2048-bit modulus.
        val rr = BigInteger.ONE.shiftLeft(4096).mod(n)

        // 524 bytes: word count, n0inv, modulus, rr, exponent.
        val buf = ByteBuffer.allocate(4 + 4 + 256 + 256 + 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(2048 / 32)
        buf.putInt(n0inv.toInt())
        buf.put(littleEndian(n, 256))
        buf.put(littleEndian(rr, 256))
        buf.putInt(e.toInt())

        val b64 = Base64.encodeToString(buf.array(), Base64.NO_WRAP)
        return "$b64 tvremote@phone".toByteArray() + byteArrayOf(0)
    }

    private fun littleEndian(v: BigInteger, size: Int): ByteArray {
        // Reverses into size bytes, dropping the sign byte and zero-padding the top, e.g. 00 AB CD
        // becomes CD AB 00 … 00.
        val be = v.toByteArray()          // big-endian, possibly with a leading 0 byte
        val out = ByteArray(size)
        for (i in 0 until size) {
            val src = be.size - 1 - i
            out[i] = if (src >= 0) be[src] else 0
        }
        return out
    }

    // ASN.1 DigestInfo header for a SHA-1 digest, as adb signs.
    private val SHA1_DER = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14,
    )
}
