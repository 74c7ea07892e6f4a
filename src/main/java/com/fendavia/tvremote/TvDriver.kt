package com.fendavia.tvremote

import android.content.Context
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import org.bouncycastle.operator.OperatorCreationException
import org.json.JSONException

/**
 * What one brand can do. Drivers own their transport and its lifecycle; the
 * defaults here refuse what a brand doesn't support.
 */
abstract class TvDriver(
    val ctx: Context,
    val store: TvStore,
    val tv: Tv,
) {
    /** Called when the connection to the TV drops. */
    @Volatile var onDropped: (() -> Unit)? = null

    /** Called when the TV raises a text-entry field. */
    @Volatile var onKeyboard: (() -> Unit)? = null

    /** Whether this brand's power command toggles the TV rather than only
     *  turning it off. */
    open val powerToggles: Boolean = false

    /**
     * Drivers report their own transport state here.
     */
    abstract fun isConnected(): Boolean
    /**
     * Releases the transport; the driver owns it.
     */
    abstract fun close()

    /**
     * Establish the session, driving whatever consent the TV needs.
     * Throws [TvException] when the session can't be established.
     */
    @Throws(
        TvException::class, IOException::class, InterruptedException::class,
        InvalidKeyException::class, KeyManagementException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, SignatureException::class, UnrecoverableKeyException::class,
        CertificateException::class, OperatorCreationException::class, JSONException::class,
    )
    abstract fun connect(ui: PairingUi)

    /** Press power. */
    @Throws(TvException::class, IOException::class, InterruptedException::class, JSONException::class)
    abstract fun powerOff()

    /** Launch by our app id. */
    @Throws(TvException::class, IOException::class, InterruptedException::class, JSONException::class)
    abstract fun launchApp(app: String)

    /** Current volume level; null when the TV can't report it. */
    @Throws(InterruptedException::class, JSONException::class)
    open fun volume(): Int? = null

    /**
     * A driver can reject a key it has no mapping for by calling [unsupported].
     */
    @Throws(TvException::class, IOException::class, InterruptedException::class, JSONException::class)
    abstract fun sendKey(key: String)

    @Throws(TvException::class, InterruptedException::class, JSONException::class)
    open fun setVolume(level: Int) {
        // The message is worded for the user and names the TV.
        throw TvException(
            "${tv.name} can't be set to an exact volume from the phone. " +
                "I can turn it up or down instead."
        )
    }

    /** Switch the TV to the given input. */
    @Throws(TvException::class, IOException::class, InterruptedException::class, JSONException::class)
    open fun setInput(input: String) {
        // Brands without input switching keep this refusal.
        throw TvException(
            "${tv.name} can't switch inputs from the phone. " +
                "Use the Source button and the arrows."
        )
    }

    /**
     * Type text into the TV's current field. Called with the full desired
     * field value and the last one we sent, not deltas.
     */
    @Throws(TvException::class, IOException::class, JSONException::class)
    open fun setText(previous: String, text: String) {
        // The default refuses both arguments; drivers that type text override it.
        throw TvException("Typing isn't available on this TV. Use the arrows to pick letters on the TV's keyboard.")
    }

    /** Press or release the TV's voice assistant key. */
    @Throws(TvException::class, IOException::class, JSONException::class)
    open fun voiceKey(down: Boolean) {
        throw TvException("This TV's voice assistant can't be started from the phone.")
    }

    /** Submit the text typed into the TV's field. */
    @Throws(TvException::class, IOException::class, JSONException::class)
    open fun submitText() {
        throw TvException("Typing isn't available on this TV.")
    }

    /**
     * Reading the field once through ?. means a callback cleared from another thread is either
     * called or skipped, never a null call.
     */
    protected fun dropped() { onDropped?.invoke() }
    /**
     * Same single read as dropped().
     */
    protected fun keyboardShown() { onKeyboard?.invoke() }

    /**
     * Returns Nothing, so it can stand as an expression, such as a when branch.
     */
    @Throws(TvException::class)
    protected fun unsupported(): Nothing =
        throw TvException("That button isn't available on this TV.")
}
