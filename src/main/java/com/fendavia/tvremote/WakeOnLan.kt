package com.fendavia.tvremote

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Wake-on-LAN: turn a TV on from standby by broadcasting a magic packet
 * (6×0xFF + the target MAC × 16, over UDP) to the LAN.
 * Best-effort only.
 */
object WakeOnLan {
    /** Send the magic packet three times to all likely wake targets. */
    fun send(context: Context, mac: String) {
        // Separators are dropped, so "AA:BB:CC:DD:EE:FF" and "AA-BB-CC-DD-EE-FF" both give 12 hex
        // digits.
        val hex = mac.replace("[^0-9A-Fa-f]".toRegex(), "")
        if (hex.length != 12) throw TvException(
            "This TV has no MAC address saved, so it can't be turned on from the phone. " +
            "Add it in TV settings (gear icon).")
        val macBytes = ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // 102 bytes: six 0xFF bytes, then the MAC repeated 16 times at offsets 6 to 96.
        val packet = ByteArray(6 + 16 * 6).also { p ->
            for (i in 0 until 6) p[i] = 0xFF.toByte()
            for (i in 1..16) System.arraycopy(macBytes, 0, p, i * 6, 6)
        }
        // Global broadcast, plus the subnet's directed broadcast if known.
        val targets = linkedSetOf("255.255.255.255")
        // The set drops a directed broadcast equal to 255.255.255.255.
        Discovery.broadcastAddress(context)?.let { targets.add(it) }
        DatagramSocket().use { s ->
            s.broadcast = true
            repeat(3) {
                // Each failed send is skipped so the remaining targets and ports still go out.
                for (t in targets) for (port in intArrayOf(9, 7)) {
                    try {
                        s.send(DatagramPacket(packet, packet.size, InetAddress.getByName(t), port))
                    } catch (_: Exception) { }
                }
                // Three rounds with a 120 ms pause after each.
                Thread.sleep(120)
            }
        }
    }
}
