// The stand-in TVs of the TV network (see README), each on its brand's address, and the
// schedule server the guide is pointed at.
package stubs

import com.fendavia.tvremote.Guide

object TVs {
    val samsung = SamsungTv("10.99.0.2", "A0:B1:C2:00:00:02")
    val lg = LgTv("10.99.0.3", "A0:B1:C2:00:00:03")
    val roku = RokuTv("10.99.0.4", "A0:B1:C2:00:00:04")
    val vizio = VizioTv("10.99.0.5", "A0:B1:C2:00:00:05")
    val fire = FireTv("10.99.0.6", "A0:B1:C2:00:00:06")
    val androidTv = AndroidTv("10.99.0.7", "A0:B1:C2:00:00:07")
    val guide = GuideServer("10.99.0.8")
    val all: List<StandIn> = listOf(samsung, lg, roku, vizio, fire, androidTv, guide)

    private val started: Unit by lazy {
        all.forEach { it.start() }
        Guide.server = guide.address
    }

    /** Starts them once, and gives every one a fresh state. */
    fun ready() {
        started
        all.forEach { it.reset() }
    }
}
