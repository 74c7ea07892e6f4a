/*
 * Creates or loads one RSA client key with a self-signed certificate, stored in a PKCS12 file in
 * the app's files directory. It wraps them in a TLS SSLContext that presents this key as the
 * client identity and uses Net.trustAll to check servers. get is synchronized and caches the pair,
 * so concurrent first callers build or read the keystore only once.
 */
package com.fendavia.tvremote

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Shared client certificate for Android TV mutual TLS (one identity per app). */
object ClientCert {
    private const val FILE = "atv_client.p12"
    private const val ALIAS = "client"
    /**
     * Changing PASS makes the stored file fail to load, so it is deleted and a new key and
     * certificate are generated.
     */
    private val PASS = "tvremote".toCharArray()

    @Volatile private var cached: Pair<SSLContext, X509Certificate>? = null

    @Synchronized
    fun get(ctx: Context): Pair<SSLContext, X509Certificate> {
        cached?.let { return it }
        val file = File(ctx.filesDir, FILE)
        val ks = KeyStore.getInstance("PKCS12")
        // A file that fails to load is deleted, so the check below regenerates it instead of
        // failing.
        if (file.exists()) {
            try { FileInputStream(file).use { ks.load(it, PASS) } }
            catch (e: Exception) { file.delete() }
        }
        if (!file.exists()) {
            // The certificate is self-signed with the same issuer and subject, and its serial is a
            // random value of up to 64 bits plus one, so it is never zero. It is valid from one
            // day ago for about 30 years.
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=atvremote, C=US, ST=Colorado, O=Example Remote Co, OU=TV Remote")
            val now = System.currentTimeMillis()
            val cb = JcaX509v3CertificateBuilder(
                name, BigInteger(64, SecureRandom()).abs().add(BigInteger.ONE),
                Date(now - 86_400_000L), Date(now + 30L * 365 * 24 * 3_600_000L), name, kp.public)
            val cert = JcaX509CertificateConverter().getCertificate(
                cb.build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private)))
            // load(null, null) initializes an empty keystore, which setKeyEntry requires here.
            ks.load(null, null)
            ks.setKeyEntry(ALIAS, kp.private, PASS, arrayOf(cert))
            FileOutputStream(file).use { ks.store(it, PASS) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val sslCtx = SSLContext.getInstance("TLS").apply {
            init(kmf.keyManagers, arrayOf<TrustManager>(Net.trustAll), SecureRandom())
        }
        val cert = ks.getCertificate(ALIAS) as X509Certificate
        return (sslCtx to cert).also { cached = it }
    }
}
