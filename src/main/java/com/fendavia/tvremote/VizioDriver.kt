/*
 * Talks to the TV over its HTTPS JSON API. connect checks a stored AUTH token or runs PIN pairing,
 * and key presses, app launches and power-off are then sent as PUT requests through Net. The token
 * is kept both on the Tv object and in TvStore, and each path that finds it rejected clears both
 * copies so the next connect pairs again. The ok flag backs isConnected: connect sets it, and a
 * failed key request, an auth error or close clears it.
 */
package com.fendavia.tvremote

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** SmartCast over HTTPS, default port 7345. */
class VizioDriver(ctx: Context, store: TvStore, tv: Tv) : TvDriver(ctx, store, tv) {

    /**
     * Volatile so that a write on one thread is seen by isConnected on another.
     */
    @Volatile private var ok = false
    override fun isConnected() = ok

    private val base get() = baseUrl(tv)
    /**
     * With no token the map is empty, so the request goes out with no AUTH header rather than a
     * blank one.
     */
    private fun auth(): Map<String, String> =
        if (tv.token.isNotEmpty()) mapOf("AUTH" to tv.token) else emptyMap()

    /**
     * A body that is not JSON or has no STATUS yields "", which every caller treats as not
     * SUCCESS.
     */
    private fun result(body: String): String = try {
        JSONObject(body).optJSONObject("STATUS")?.optString("RESULT") ?: ""
    } catch (_: Exception) { "" }

    override fun connect(ui: PairingUi) {
        // Verify the stored token (if any) with a cheap read-only GET.
        if (tv.token.isNotEmpty()) {
            // The read-only probe has a 3-second timeout. A null reply means the TV could not be
            // reached, so connect fails here instead of re-pairing.
            val r = Net.get("$base/state/device/power_mode", 3000, auth())
                ?: throw TvException("Couldn't reach ${tv.name}. Is it on and on the same Wi-Fi?")
            // An auth failure over a working connection means the token is stale.
            if (!isAuthError(r.first, r.second)) { ok = true; return }
            // Any reply other than an auth error, even an HTTP 500, keeps the token and counts as
            // connected.
            tv.token = ""
            store.update(tv.id) { it.token = "" }
        }
        // pair either stores a new token or throws, so ok is set only after it succeeds.
        pair(ui)
        ok = true
    }

    private fun pair(ui: PairingUi) {
        val devId = store.phoneId
        val r = try {
            Net.send("PUT", "$base/pairing/start",
                JSONObject().put("DEVICE_ID", devId).put("DEVICE_NAME", "Phone Remote").toString())
        } catch (e: Exception) {
            throw TvException("Couldn't reach ${tv.name}. Is it on and on the same Wi-Fi?")
        }
        // Falls back to an empty object so the ITEM lookups below return their defaults instead of
        // throwing.
        val parsed = try { JSONObject(r.second) } catch (_: Exception) { JSONObject() }
        // Only SUCCESS continues. Any other result throws with its text, or with the HTTP code
        // when the result is empty, for example "error 500".
        when (result(r.second).uppercase()) {
            "SUCCESS" -> { }                               // PIN now showing on the TV
            "BLOCKED" -> throw TvException("The TV is already showing a PIN. Wait for it to disappear, then try again.")
            else -> throw TvException("The TV didn't start pairing (${result(r.second).ifEmpty { "error ${r.first}" }}).")
        }
        val item = parsed.optJSONObject("ITEM") ?: JSONObject()
        // A missing token becomes 0 and the challenge type defaults to 1. Both are sent back
        // unchanged on every attempt.
        val token = item.optLong("PAIRING_REQ_TOKEN")
        val challengeType = item.optInt("CHALLENGE_TYPE", 1)

        // The three PIN tries share one pairing session. A reply other than SUCCESS prompts again,
        // and after the third try the loop falls through to the final throw.
        repeat(3) { attempt ->
            val pin = ui.askCode("Pair with ${tv.name}",
                if (attempt == 0) "Type the 4-digit PIN shown on the TV."
                else "That PIN didn't work. Check the TV and try again.", hex = false, length = 4)
                ?: run {
                    // A null PIN means the user backed out. The cancel request is best-effort, so
                    // its failure cannot replace the cancellation message.
                    try { Net.send("PUT", "$base/pairing/cancel",
                        JSONObject().put("DEVICE_ID", devId).put("DEVICE_NAME", "Phone Remote").toString()) } catch (_: Exception) {}
                    throw TvException("Pairing cancelled.")
                }
            val r2 = try {
                Net.send("PUT", "$base/pairing/pair", JSONObject()
                    .put("DEVICE_ID", devId).put("CHALLENGE_TYPE", challengeType)
                    .put("RESPONSE_VALUE", pin).put("PAIRING_REQ_TOKEN", token).toString())
            } catch (e: Exception) {
                throw TvException("Lost the connection to the TV while pairing.")
            }
            if (result(r2.second).equals("SUCCESS", true)) {
                val authToken = try {
                    JSONObject(r2.second).optJSONObject("ITEM")?.optString("AUTH_TOKEN") ?: ""
                } catch (_: Exception) { "" }
                // A SUCCESS reply with no AUTH_TOKEN still fails, because storing "" would leave
                // the driver unauthenticated.
                if (authToken.isEmpty()) throw TvException("The TV didn't send back a pairing key.")
                tv.token = authToken
                store.update(tv.id) { it.token = authToken }
                return
            }
        }
        throw TvException("Pairing failed. Try again.")
    }

    // ── commands ──
    private fun key(codeset: Int, code: Int) {
        val body = JSONObject().put("KEYLIST",
            JSONArray().put(JSONObject().put("CODESET", codeset).put("CODE", code).put("ACTION", "KEYPRESS"))
        ).toString()
        // A transport failure clears ok and calls dropped() before throwing. Any HTTP reply, even
        // an error, goes on to checkAuth.
        val r = try { Net.send("PUT", "$base/key_command/", body, auth()) }
                catch (e: Exception) { ok = false; dropped(); throw TvException("Lost the connection to ${tv.name}. Is it still on?") }
        checkAuth(r.first, r.second)
    }

    private fun isAuthError(code: Int, body: String): Boolean {
        val r = result(body).uppercase()
        // Either the status code or the body can signal an auth error. For example, a 200 reply
        // whose RESULT is "invalid_auth" matches after uppercasing.
        return code == 401 || code == 403 || r == "INVALID_AUTH" || r == "REQUIRES_PAIRING" || r == "UNAUTHORIZED"
    }
    private fun checkAuth(code: Int, body: String) {
        if (isAuthError(code, body)) {
            // Clears both copies of the token so the next connect skips the probe and goes
            // straight to pairing.
            tv.token = ""
            store.update(tv.id) { it.token = "" }
            ok = false
            throw TvException("The TV forgot this phone. Tap Retry to pair again.")
        }
    }

    override fun sendKey(key: String) {
        val k = KEYS[key] ?: unsupported()
        key(k.first, k.second)
    }

    override fun launchApp(app: String) {
        // Only four app ids are mapped to a namespace and app id here; every other app is passed
        // to Apps.missing.
        val a = Apps.get(app)
        // name space to app id
        val (nameSpace, appId) = when (a.id) {
            "netflix"  -> 3 to "1"
            "youtube"  -> 5 to "1"
            "disney"   -> 2 to "75"
            "prime"    -> 2 to "4"
            else       -> Apps.missing(a, tv)
        }
        val body = JSONObject().put("VALUE",
            JSONObject().put("APP_ID", appId).put("NAME_SPACE", nameSpace).put("MESSAGE", JSONObject.NULL)
        ).toString()
        val r = try { Net.send("PUT", "$base/app/launch", body, auth()) }
                catch (e: Exception) { throw TvException("Lost the connection to ${tv.name}.") }
        checkAuth(r.first, r.second)
    }

    override fun powerOff() = key(11, 0)

    /** Turn the TV on from standby. */
    fun wake() {
        val body = JSONObject().put("KEYLIST",
            JSONArray().put(JSONObject().put("CODESET", 11).put("CODE", 1).put("ACTION", "KEYPRESS"))
        ).toString()
        // Has no try/catch and no checkAuth, so network exceptions reach the caller, the reply is
        // ignored and ok is left unchanged.
        Net.send("PUT", "$base/key_command/", body, auth())
    }

    override fun close() { ok = false }

    companion object {
        /**
         * Each value is a (codeset, code) pair passed unchanged to key.
         */
        val KEYS: Map<String, Pair<Int, Int>> = linkedMapOf(
            "KEY_SOURCE" to (7 to 1), "KEY_PRECH" to (8 to 2),
            "KEY_UP" to (3 to 8), "KEY_DOWN" to (3 to 0),
            "KEY_LEFT" to (3 to 1), "KEY_RIGHT" to (3 to 7),
            "KEY_ENTER" to (3 to 2), "KEY_RETURN" to (4 to 0),  // BACK = codeset 4
            "KEY_HOME" to (4 to 15), "KEY_MENU" to (4 to 8),
            "KEY_INFO" to (4 to 6), "KEY_VOLUP" to (5 to 1),
            "KEY_VOLDOWN" to (5 to 0), "KEY_MUTE" to (5 to 4),
            "KEY_CHUP" to (8 to 1), "KEY_CHDOWN" to (8 to 0),
            "KEY_REWIND" to (2 to 1), "KEY_PLAY" to (2 to 3),
            "KEY_PAUSE" to (2 to 2), "KEY_FF" to (2 to 0)
        )

        fun baseUrl(tv: Tv): String = "https://${tv.ip}:${if (tv.port > 0) tv.port else 7345}"

        /** State probe: ON / STANDBY / OFF. Sends the token if there is one. */
        fun powerState(tv: Tv): Power {
            val headers = if (tv.token.isNotEmpty()) mapOf("AUTH" to tv.token) else emptyMap()
            // Uses a shorter 2-second timeout than connect, and no reply at all is reported as
            // OFF.
            val r = Net.get("${baseUrl(tv)}/state/device/power_mode", 2000, headers) ?: return Power.OFF
            val v = try {
                JSONObject(r.second).optJSONArray("ITEMS")?.optJSONObject(0)?.opt("VALUE")
            } catch (_: Exception) { null }
            // Only a VALUE whose text is "0" counts as STANDBY, whether it arrives as a number or
            // a string. Any other reachable reply, including bad JSON or a missing ITEMS array,
            // counts as ON.
            return if (v?.toString() == "0") Power.STANDBY else Power.ON
        }
    }
}
