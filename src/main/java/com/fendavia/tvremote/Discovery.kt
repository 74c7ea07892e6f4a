/*
 * Finds TVs on the local network by combining an SSDP multicast search with a non-blocking TCP
 * connect sweep of the device's subnet, then probing each responsive host with brand-specific HTTP
 * or WebSocket requests. scan runs the SSDP search on a pool thread while the caller thread sweeps
 * the subnet, then identifies every host in parallel and drops duplicate ids. identify checks
 * brands in a fixed order and returns the first match. The network helpers pick a Wi-Fi or
 * Ethernet network and derive the local IPv4 address and broadcast address from its link
 * properties.
 */
package com.fendavia.tvremote

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Finds TVs on the local network — Samsung, Roku, Fire TV, LG, Vizio, Android TV/Google TV. */
object Discovery {

    /** Ports swept on each host; each one hints at a brand. */
    private val PORTS = intArrayOf(8001, 8060, 3000, 3001, 7345, 9000, 6466, 5555)

    // ---------------------------------------------------------------- network

    fun wifiNetwork(context: Context): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Ethernet counts as well as Wi-Fi, so wired devices also qualify for discovery.
        fun isWifi(n: Network) =
            cm.getNetworkCapabilities(n)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } ?: false
        // The active network is preferred when it qualifies; otherwise the first qualifying entry
        // of allNetworks is used, and null is returned when none qualify.
        cm.activeNetwork?.let { if (isWifi(it)) return it }
        return cm.allNetworks.firstOrNull { isWifi(it) }
    }

    /**
     * Binds the whole process, so later sockets use the LAN even when another network is the
     * default; returns false when no qualifying network exists or the bind throws.
     */
    fun bindToWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = wifiNetwork(context) ?: return false
        return try { cm.bindProcessToNetwork(network) } catch (_: Exception) { false }
    }

    private fun linkProps(context: Context): LinkProperties? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.getLinkProperties(wifiNetwork(context) ?: return null)
    }

    /**
     * Picks the first non-loopback IPv4 address and its prefix length; IPv6 addresses are skipped.
     */
    private fun localAddress(context: Context): Pair<Inet4Address, Int>? =
        linkProps(context)?.linkAddresses?.firstNotNullOfOrNull { l ->
            val a = l.address
            if (a is Inet4Address && !a.isLoopbackAddress) a to l.prefixLength else null
        }

    fun broadcastAddress(context: Context): String? {
        val (addr, prefix) = localAddress(context) ?: return null
        // Packs the four bytes big-endian into a Long; masking each byte with 0xff undoes the sign
        // extension of Kotlin's signed Byte.
        val ip = addr.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        val mask = if (prefix == 0) 0L else (0xffffffffL shl (32 - prefix)) and 0xffffffffL
        val bcast = (ip or mask.inv()) and 0xffffffffL
        return listOf(24, 16, 8, 0).joinToString(".") { ((bcast shr it) and 0xff).toString() }
    }

    // ---------------------------------------------------------------- per-brand probes

    fun samsungInfo(ip: String, timeoutMs: Long): JSONObject? {
        // Only a response whose first element is 200, with a JSON body holding a "device" key,
        // counts as Samsung; parse errors yield null.
        val r = Net.get("http://$ip:8001/api/v2/", timeoutMs) ?: return null
        if (r.first != 200) return null
        return try { JSONObject(r.second).takeIf { it.has("device") } } catch (_: Exception) { null }
    }

    /** True if the reported PowerState is "on" or no PowerState is reported. */
    fun samsungIsOn(info: JSONObject): Boolean {
        // A missing device object or PowerState becomes an empty string, which is treated as on.
        val s = info.optJSONObject("device")?.optString("PowerState") ?: ""
        return s.isEmpty() || s.equals("on", ignoreCase = true)
    }

    fun rokuInfo(ip: String, timeoutMs: Long): Map<String, String>? {
        val r = Net.get("http://$ip:8060/query/device-info", timeoutMs) ?: return null
        // The body must contain the text "device-info" before its XML values are extracted.
        if (r.first != 200 || !r.second.contains("device-info")) return null
        return Net.xmlValues(r.second)
    }

    internal fun description(location: String?): Map<String, String>? =
        if (location.isNullOrBlank() || !location.startsWith("http")) null
        else Net.get(location, 2000)?.takeIf { it.first == 200 }?.let { Net.xmlValues(it.second) }

    private fun castInfo(ip: String): JSONObject? {
        // Queries port 8008 even though it is not in PORTS; it is called only once 6466 has been
        // found open.
        val r = Net.get("http://$ip:8008/setup/eureka_info?params=name,device_info,mac_address,ssdp_udn", 1500) ?: return null
        if (r.first != 200) return null
        return try { JSONObject(r.second) } catch (_: Exception) { null }
    }

    private fun vizioInfo(ip: String, port: Int): JSONObject? {
        val r = Net.get("https://$ip:$port/state/device/deviceinfo", 2000) ?: return null
        if (r.first != 200) return null
        return try { JSONObject(r.second) } catch (_: Exception) { null }
    }

    // ---------------------------------------------------------------- SSDP

    fun ssdp(context: Context, timeoutMs: Int): Map<String, List<Map<String, String>>> {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Without a multicast lock Wi-Fi may filter the multicast replies; reference counting is
        // off, so the single release in finally undoes the acquire.
        val lock = wm.createMulticastLock("tvremote-search").apply { setReferenceCounted(false); acquire() }
        val out = mutableMapOf<String, MutableList<Map<String, String>>>()
        try {
            DatagramSocket().use { sock ->
                sock.soTimeout = 300
                val group = InetAddress.getByName("239.255.255.250")
                val targets = listOf(
                    "urn:samsung.com:device:RemoteControlReceiver:1",
                    "roku:ecp", "urn:lge-com:service:webos-second-screen:1",
                    "urn:dial-multiscreen-org:service:dial:1",
                    "urn:schemas-upnp-org:device:MediaRenderer:1",
                )
                // Every search target is sent twice because UDP datagrams can be lost.
                repeat(2) {
                    for (st in targets) {
                        val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" +
                                "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $st\r\n\r\n").toByteArray()
                        sock.send(DatagramPacket(msg, msg.size, group, 1900))
                    }
                }
                val buf = ByteArray(4096)
                // Listening always lasts the full timeoutMs, however many replies arrive.
                val end = System.currentTimeMillis() + timeoutMs
                while (System.currentTimeMillis() < end) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size); sock.receive(pkt)
                        val ip = pkt.address?.hostAddress ?: continue
                        val hdrs = HashMap<String, String>()
                        // Each line is split at its first colon and the header name is uppercased,
                        // so lookups such as "LOCATION" match; lines without a colon, like the
                        // status line, are skipped.
                        String(pkt.data, 0, pkt.length).split("\r\n").forEach {
                            val c = it.indexOf(':')
                            if (c > 0) hdrs[it.substring(0, c).trim().uppercase()] = it.substring(c + 1).trim()
                        }
                        // All replies from one address are kept in arrival order.
                        out.getOrPut(ip) { mutableListOf() }.add(hdrs)
                    } catch (_: SocketTimeoutException) { }
                }
            }
        } catch (_: Exception) { } finally { try { lock.release() } catch (_: Exception) { } }
        return out
    }

    // ---------------------------------------------------------------- port sweep

    private fun openPorts(ips: Collection<String>, ports: IntArray, timeoutMs: Long): Map<String, Set<Int>> {
        val results = HashMap<String, MutableSet<Int>>()
        val targets = ips.flatMap { ip -> ports.map { ip to it } }
        // Pairs are handled in chunks of 400 to bound the open sockets, and each chunk gets the
        // full timeout: 253 hosts × 8 ports = 2024 pairs gives 6 chunks, up to about 5.4 s at 900
        // ms.
        for (chunk in targets.chunked(400)) {
            val sel = Selector.open()
            val channels = mutableListOf<SocketChannel>()
            try {
                for ((ip, port) in chunk) {
                    try {
                        val ch = SocketChannel.open(); channels.add(ch); ch.configureBlocking(false)
                        // An immediate connect is recorded at once; otherwise the channel is
                        // registered for OP_CONNECT with its (ip, port) pair attached.
                        if (ch.connect(InetSocketAddress(ip, port))) results.getOrPut(ip) { mutableSetOf() }.add(port)
                        else ch.register(sel, SelectionKey.OP_CONNECT, ip to port)
                    } catch (_: Exception) { }
                }
                val end = System.currentTimeMillis() + timeoutMs
                while (sel.keys().isNotEmpty()) {
                    val left = end - System.currentTimeMillis(); if (left <= 0) break
                    // A zero result loops back so the deadline is rechecked.
                    if (sel.select(left) == 0) continue
                    val it = sel.selectedKeys().iterator()
                    while (it.hasNext()) {
                        val key = it.next(); it.remove()
                        val (ip, port) = @Suppress("UNCHECKED_CAST") (key.attachment() as Pair<String, Int>)
                        // finishConnect returning true means the port is open; a refused
                        // connection throws and is ignored.
                        try { if ((key.channel() as SocketChannel).finishConnect()) results.getOrPut(ip) { mutableSetOf() }.add(port) } catch (_: Exception) { }
                        key.cancel()
                    }
                    // Cancelled keys leave keys() only after another select, so selectNow lets the
                    // isNotEmpty test reach empty.
                    sel.selectNow()
                }
            } finally {
                // Every channel is closed, so connects still pending at the deadline count as
                // closed ports.
                channels.forEach { try { it.close() } catch (_: Exception) { } }
                try { sel.close() } catch (_: Exception) { }
            }
        }
        return results
    }

    private fun subnetIps(context: Context): List<String> {
        val (addr, _) = localAddress(context) ?: return emptyList()
        val own = addr.hostAddress ?: return emptyList()
        val prefix = own.substringBeforeLast('.')
        return (1..254).map { "$prefix.$it" }.filter { it != own }
    }

    // ---------------------------------------------------------------- identify

    private fun usnUuid(usn: String?): String? {
        if (usn == null) return null
        // "uuid:abc::urn:x" yields "abc"; a USN without "uuid:" becomes empty and then null.
        val uuid = usn.substringAfter("uuid:", "").substringBefore("::")
        return uuid.ifBlank { null }
    }

    private fun identify(ip: String, ports: Set<Int>, ssdp: List<Map<String, String>>): Tv? {
        // The SERVER and ST headers of all replies are lowercased into one string for brand
        // keyword tests.
        val blob = ssdp.joinToString(" ") { (it["SERVER"] ?: "") + " " + (it["ST"] ?: "") }.lowercase()
        // Lazy, so the description is fetched only when a later branch reads desc; the first
        // LOCATION whose description loads wins.
        val desc: Map<String, String>? by lazy { ssdp.mapNotNull { it["LOCATION"] }.distinct().firstNotNullOfOrNull { description(it) } }
        fun manu() = (desc?.get("manufacturer") ?: "").lowercase()
        fun descUuid() = (desc?.get("UDN") ?: "").removePrefix("uuid:")

        // Brands are tried in order Samsung, Roku, LG, Vizio, Android TV, Fire TV, and the first
        // match returns, so reordering changes classification.
        if (8001 in ports) samsungInfo(ip, 1500)?.let { return samsungTv(ip, it) }

        if (8060 in ports) rokuInfo(ip, 1500)?.let { info ->
            val id = (info["serial-number"] ?: "").ifEmpty { info["device-id"] ?: "" }.ifEmpty { ip }
            var name = info["user-device-name"] ?: ""
            if (name.isEmpty()) name = info["friendly-device-name"] ?: ""
            if (name.isEmpty()) name = info["friendly-model-name"] ?: ""
            return Tv("roku-$id", name.ifEmpty { "Roku" }, ip, (info["wifi-mac"] ?: "").ifEmpty { info["ethernet-mac"] ?: "" },
                info["model-name"] ?: "", "", "roku")
        }

        if (3000 in ports || 3001 in ports) {
            // manu() forces the lazy description fetch; without an LG hint, WebSocket probes on
            // 3001 (TLS) and then 3000 decide.
            val lgHint = "webos" in blob || "lge" in blob || manu().contains("lg ") || manu().startsWith("lg")
            if (lgHint || Net.wsProbe("wss://$ip:3001") || Net.wsProbe("ws://$ip:3000")) {
                // The uuid comes from the description UDN, else the first USN uuid, else the IP.
                val uuid = descUuid().ifEmpty { ssdp.firstNotNullOfOrNull { usnUuid(it["USN"]) } ?: "" }
                return Tv("lg-${uuid.ifEmpty { ip }}", (desc?.get("friendlyName") ?: "").ifEmpty { "LG TV" },
                    ip, "", desc?.get("modelName") ?: "", "", "lg")
            }
        }

        // 7345 is tried before 9000, and the first port that answers is stored in the Tv.
        for (vp in intArrayOf(7345, 9000)) if (vp in ports) vizioInfo(ip, vp)?.let { info ->
            val v = info.optJSONArray("ITEMS")?.optJSONObject(0)?.optJSONObject("VALUE") ?: JSONObject()
            val id = v.optString("SERIAL_NUMBER").ifEmpty { descUuid() }
            return Tv("vizio-${id.ifEmpty { ip }}",
                v.optString("NAME").ifEmpty { desc?.get("friendlyName") ?: "" }.ifEmpty { "Vizio TV" },
                ip, "", v.optString("MODEL_NAME").ifEmpty { desc?.get("modelName") ?: "" }, "", "vizio", vp)
        }

        // An open 6466 alone classifies the host as androidtv, even when castInfo fails; the id
        // falls back from ssdp_udn to mac to UDN to the IP.
        if (6466 in ports) {
            val info = castInfo(ip)
            val id = (info?.optString("ssdp_udn") ?: "").ifEmpty { info?.optString("mac_address") ?: "" }
                .ifEmpty { descUuid() }.ifEmpty { ip }
            return Tv("atv-$id",
                (info?.optString("name") ?: "").ifEmpty { desc?.get("friendlyName") ?: "" }.ifEmpty { "Google TV" },
                ip, info?.optString("mac_address") ?: "",
                info?.optJSONObject("device_info")?.optString("model_name")?.ifEmpty { desc?.get("modelName") ?: "" } ?: (desc?.get("modelName") ?: ""),
                "", "androidtv")
        }

        // For hosts with no open ports, as SSDP-only ones in scan can be, only this branch can
        // match.
        if (5555 in ports || "amazon" in manu()) {
            if (5555 in ports || desc != null) {
                val id = "firetv-${descUuid().ifEmpty { ip }}"
                return Tv(id, (desc?.get("friendlyName") ?: "").ifEmpty { "Fire TV" },
                    ip, "", desc?.get("modelName") ?: "", "", "firetv")
            }
        }
        // Unmatched hosts give null and are dropped by scan.
        return null
    }

    private fun samsungTv(ip: String, info: JSONObject): Tv {
        val device = info.optJSONObject("device") ?: JSONObject()
        // The id falls back from device.id to the top-level id to the IP, and a "uuid:" prefix is
        // stripped.
        val id = device.optString("id").ifEmpty { info.optString("id") }.ifEmpty { ip }.removePrefix("uuid:")
        val name = (device.optString("name").ifEmpty { info.optString("name") }).ifEmpty { "Samsung TV" }
        // Only the &quot; and &amp; entities are decoded in the name.
        return Tv(id, name.replace("&quot;", "\"").replace("&amp;", "&"),
            ip, device.optString("wifiMac"),
            device.optString("modelName").ifEmpty { device.optString("model") }, "", "samsung")
    }

    // ---------------------------------------------------------------- scan

    fun scan(context: Context): List<Tv> {
        // The pool runs the SSDP search alongside the sweep and then the identify calls.
        val pool = Executors.newFixedThreadPool(16)
        try {
            val ssdpF = pool.submit(Callable { ssdp(context, 2500) })
            val swept = openPorts(subnetIps(context), PORTS, 900)
            var ssdpSeen = emptyMap<String, List<Map<String, String>>>()
            // A failed SSDP search leaves an empty map, so the sweep results are used alone.
            try { ssdpSeen = ssdpF.get() } catch (_: Exception) { }
            // SSDP responders outside the swept list, such as hosts beyond the assumed /24, get a
            // sweep of their own.
            val extra = ssdpSeen.keys.filterNot { it in swept }
            val found = HashMap(swept)
            found.putAll(openPorts(extra, PORTS, 900))
            // SSDP responders with no open ports are still passed to identify with an empty port
            // set.
            for (ip in ssdpSeen.keys) found.putIfAbsent(ip, emptySet())
            val futures = found.map { (ip, ports) ->
                pool.submit(Callable { try { identify(ip, ports, ssdpSeen[ip] ?: emptyList()) } catch (_: Exception) { null } })
            }
            // Failed lookups drop out, and the fold keeps only the first Tv for each id, in future
            // order.
            return futures.mapNotNull { try { it.get() } catch (_: Exception) { null } }
                .fold(mutableListOf<Tv>()) { acc, tv -> if (acc.none { it.id == tv.id }) acc.add(tv); acc }
        } finally { pool.shutdownNow() }
    }

    /**
     * Sweeps one host with a 1500 ms timeout and no SSDP data, so desc stays null and only
     * port-based checks and WebSocket probes apply.
     */
    fun identifyIp(ip: String): Tv? =
        identify(ip, openPorts(listOf(ip), PORTS, 1500)[ip] ?: emptySet(), emptyList())

    fun findById(context: Context, tv: Tv, thorough: Boolean = true): Tv? {
        // Quick mode considers only SSDP responders, identifies them one by one, and stops at the
        // first matching id; thorough mode runs a full scan; both return null when the id is not
        // found.
        if (!thorough) {
            val m = ssdp(context, 2000)
            val swept = openPorts(m.keys, PORTS, 900)
            return m.firstNotNullOfOrNull { (ip, hdrs) ->
                (try { identify(ip, swept[ip] ?: emptySet(), hdrs) } catch (_: Exception) { null })?.takeIf { it.id == tv.id }
            }
        }
        return scan(context).firstOrNull { it.id == tv.id }
    }
}
