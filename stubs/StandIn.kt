// Stand-in TVs (see README): what every stand-in shares. Each is a plain TV on its own address
// of the TV network, keeping its own state and what it was sent; off, it answers nothing, and a
// Wake-on-LAN packet for its MAC turns it on.
package stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher as HttpDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

abstract class StandIn(val brand: String, val ip: String, val mac: String) {
    enum class State { ON, STANDBY, OFF }

    /** What it was sent, in order. */
    val sent = CopyOnWriteArrayList<String>()
    private val servers = ArrayList<MockWebServer>()

    @Volatile var state = State.ON
        set(value) {
            val was = field
            field = value
            if (value == State.OFF && was != State.OFF) synchronized(this) { down() }
            if (value != State.OFF && was == State.OFF) synchronized(this) { up() }
        }

    /** Its own certificate, for its TLS ports. */
    val certificate: HeldCertificate by lazy {
        HeldCertificate.Builder().commonName(brand).addSubjectAlternativeName(ip).rsa2048().build()
    }

    fun got(what: String) {
        sent.add(what)
        Lan.say("$brand $ip", what)
    }

    /** What it showed on its screen for the person in front of it (prompts, codes). */
    val shown = CopyOnWriteArrayList<String>()

    fun show(what: String) {
        shown.add(what)
        Lan.say("$brand $ip screen", what)
    }

    fun start() {
        if (mac.isNotEmpty()) Lan.onWake(mac) { if (state != State.ON) { got("Wake-on-LAN: turning on"); state = State.ON } }
        synchronized(this) { up() }
    }

    /** Back to a fresh TV that is on and has been sent nothing. */
    open fun reset() {
        state = State.ON
        sent.clear()
        shown.clear()
    }

    /** What happens at the TV, from the start: on, standby, off, drop, or the brand's own. */
    open fun act(what: String) {
        // Dropping every connection, as a TV does when its network hiccups.
        if (what == "drop") return synchronized(this) { down(); up() }
        state = State.valueOf(what.uppercase())
        got("now ${state.name.lowercase()}")
    }

    /** Opens its ports. */
    protected abstract fun up()

    /** Closes its ports. */
    protected open fun down() {
        servers.forEach { runCatching { it.shutdown() } }
        servers.clear()
    }

    private companion object {
        /** MockWebServer's complaints about port sweeps that connect and say nothing. */
        val quiet: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.OFF }
    }

    /** An HTTP server on one of its ports, TLS with its own certificate when [tls]. */
    protected fun http(port: Int, tls: Boolean = false, answer: (RecordedRequest) -> MockResponse) {
        quiet
        val server = MockWebServer()
        if (tls) {
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        }
        server.dispatcher = object : HttpDispatcher() {
            override fun dispatch(request: RecordedRequest) = try { answer(request) } catch (e: Exception) {
                MockResponse().setResponseCode(500).setBody(e.toString())
            }
        }
        server.start(InetAddress.getByName(ip), port)
        servers.add(server)
    }
}
