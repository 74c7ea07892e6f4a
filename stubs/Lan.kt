// Stand-in for the home network and the phone's place on it (see README): Robolectric's
// ConnectivityManager is given a Wi-Fi network with the phone's address, one shared
// Wake-on-LAN ear hears magic packets for every stand-in TV, and one SSDP ear answers searches
// for the stand-ins that answer them.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Lan {
    const val PHONE = "10.99.0.1"
    const val BROADCAST = "10.99.0.255"

    /** Prints what the stand-ins are sent (the start); tests keep quiet. */
    @Volatile var echo = false

    fun say(who: String, text: String) { if (echo) println("[$who] $text") }

    /** Puts the phone on the TV network's Wi-Fi, as Android would report it. */
    fun wifi(ctx: Context) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, caps(NetworkCapabilities.TRANSPORT_WIFI))
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(PHONE), 24)) })
    }

    /** Takes the phone off Wi-Fi: mobile data only. */
    fun noWifi(ctx: Context) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, caps(NetworkCapabilities.TRANSPORT_CELLULAR)) }
    }

    private fun caps(transport: Int) =
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }

    private val searched = ConcurrentHashMap<String, (String) -> String?>()

    /** [answer] gives the SSDP reply (or null) of the TV at [ip] to a search for a target. */
    fun onSearch(ip: String, answer: (String) -> String?) {
        searched[ip] = answer
        ssdp
    }

    private val ssdp: Unit by lazy {
        val group = InetAddress.getByName("239.255.255.250")
        val sock = MulticastSocket(1900)
        sock.joinGroup(InetSocketAddress(group, 0), NetworkInterface.getByName("lo"))
        Thread {
            val buf = ByteArray(2048)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                sock.receive(p)
                val text = String(p.data, 0, p.length)
                if (!text.startsWith("M-SEARCH")) continue
                val st = text.lines().firstOrNull { it.startsWith("ST:", true) }?.substringAfter(':')?.trim() ?: continue
                for ((ip, answer) in searched) {
                    val reply = answer(st)?.toByteArray() ?: continue
                    DatagramSocket(InetSocketAddress(InetAddress.getByName(ip), 0)).use { it.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private val sleepers = ConcurrentHashMap<String, () -> Unit>()

    /** [wake] runs when a magic packet for [mac] arrives on UDP 9 or 7. */
    fun onWake(mac: String, wake: () -> Unit) {
        sleepers[mac.replace(":", "").uppercase()] = wake
        ear
    }

    private val ear: Unit by lazy {
        for (port in intArrayOf(9, 7)) {
            val sock = DatagramSocket(InetSocketAddress(InetAddress.getByName(BROADCAST), port))
            Thread {
                val buf = ByteArray(1024)
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    sock.receive(p)
                    val d = p.data.copyOf(p.length)
                    if (d.size < 102 || (0 until 6).any { d[it] != 0xFF.toByte() }) continue
                    val mac = (6 until 12).joinToString("") { "%02X".format(d[it]) }
                    if ((1..15).all { r -> (0 until 6).all { d[6 + r * 6 + it] == d[6 + it] } }) sleepers[mac]?.invoke()
                }
            }.apply { isDaemon = true }.start()
        }
    }
}
