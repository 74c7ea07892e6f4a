package com.fendavia.tvremote

import android.content.Context

/**
 * Keeps the one live TV connection.
 *
 * Every connect goes through [connect], which keeps at most one driver open
 * at a time.
 */
class DriverHost(
    private val ctx: Context,
    private val store: TvStore,
    private val listener: Listener,
) {
    interface Listener {
        fun onConnected(tv: Tv)
        fun onDropped(tvId: String)
        fun onKeyboard()
    }

    private val lock = Any()

    @Volatile
    private var driver: TvDriver? = null

    /**
     * Bumped by [close]. A finished connect that finds the generation has
     * moved on means its TV was left, so it closes itself.
     */
    @Volatile
    private var generation = 0

    fun isConnected(tvId: String? = null): Boolean {
        val d = driver ?: return false
        return d.isConnected() && (tvId == null || d.tv.id == tvId)
    }

    fun connect(tv: Tv, ui: PairingUi) {
        synchronized(lock) {
            val existing = driver
            // Reconnecting to the TV that is already live returns early, so onConnected does not
            // fire again for it.
            if (existing != null && existing.tv.id == tv.id && existing.isConnected()) return
            existing?.close()
            driver = null

            // Read before d.connect, which can block on PairingUi. close() does not take the lock,
            // so it can bump generation while this call waits.
            val gen = generation
            val driverTv = store.get(tv.id) ?: tv
            val d = Brands.create(ctx, store, driverTv)
            d.onDropped = {
                // Checks identity, so a late drop from a replaced driver cannot clear or report
                // the newer one.
                if (driver === d) {
                    driver = null
                    listener.onDropped(d.tv.id)
                }
            }
            d.onKeyboard = { if (driver === d) listener.onKeyboard() }
            try { d.connect(ui) } catch (e: Exception) { try { d.close() } catch (_: Exception) {}; throw e }

            // Installed before the check, so a close() that comes after the check finds it.
            driver = d
            // The user may have left while the TV was being reached. This driver
            // belongs to a TV that was left, so it must not stay installed.
            if (gen != generation) {
                driver = null
                d.close()
                throw TvException("Connection cancelled.")
            }
        }
        // Called outside the lock, and only when the new driver was installed.
        listener.onConnected(tv)
    }

    /** Throws unless the connection belongs to this TV. */
    fun active(tvId: String): TvDriver {
        val d = driver
        if (d == null || d.tv.id != tvId || !d.isConnected()) {
            throw TvException("Not connected to the TV.")
        }
        return d
    }

    /**
     * Called when the UI leaves the TV. Cancels any connect in progress and
     * closes the current driver.
     */
    fun close() {
        // Bumped before the null check, so a connect still in progress is cancelled even when no
        // driver is installed yet.
        generation++
        val d = driver ?: return
        driver = null
        try { d.close() } catch (_: Exception) {}
    }
}
