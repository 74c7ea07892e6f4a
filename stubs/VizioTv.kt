// Stand-in for a Vizio SmartCast TV (see README): HTTPS with its own self-signed certificate on
// 7345, PIN pairing with tokens, keys and app launches, answered in SmartCast's JSON shape.
package stubs

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class VizioTv(ip: String, mac: String) : StandIn("vizio", ip, mac) {
    /** AUTH tokens it issued. */
    val tokens = CopyOnWriteArrayList<String>()
    /** The PIN on its screen while pairing; null when none shows. */
    @Volatile var pin: String? = null
    private var pairingToken = 0L

    override fun reset() {
        super.reset()
        tokens.clear(); pin = null
    }

    override fun up() = http(7345, tls = true) { answer(it) }

    override fun act(what: String) = if (what == "forget") tokens.clear() else super.act(what)

    private fun status(result: String) = JSONObject().put("STATUS", JSONObject().put("RESULT", result))
    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun answer(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        val body = r.body.readUtf8().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }
        val auth = r.getHeader("AUTH")
        val known = auth != null && auth in tokens
        return when {
            path == "/state/device/power_mode" ->
                if (auth != null && !known) json(status("INVALID_AUTH"))
                else json(status("SUCCESS").put("ITEMS", JSONArray().put(JSONObject().put("VALUE", if (state == State.ON) 1 else 0))))
            path == "/state/device/deviceinfo" -> json(status("SUCCESS").put("ITEMS", JSONArray().put(JSONObject()
                .put("VALUE", JSONObject().put("SERIAL_NUMBER", "LTMVZ0000005").put("NAME", "Kitchen Vizio").put("MODEL_NAME", "V505-J09")))))
            path == "/pairing/start" -> synchronized(this) {
                if (pin != null) return json(status("BLOCKED"))
                pin = "%04d".format(Random.nextInt(10000))
                pairingToken = Random.nextLong(1, 1_000_000)
                show("PIN $pin for ${body.optString("DEVICE_NAME")}")
                json(status("SUCCESS").put("ITEM", JSONObject().put("PAIRING_REQ_TOKEN", pairingToken).put("CHALLENGE_TYPE", 1)))
            }
            path == "/pairing/pair" -> synchronized(this) {
                if (pin == null || body.optLong("PAIRING_REQ_TOKEN") != pairingToken) return json(status("INVALID_PARAMETER"))
                if (body.optString("RESPONSE_VALUE") != pin) return json(status("PAIRING_DENIED"))
                pin = null
                val token = "Z" + UUID.randomUUID().toString().take(8)
                tokens.add(token)
                got("paired")
                json(status("SUCCESS").put("ITEM", JSONObject().put("AUTH_TOKEN", token)))
            }
            path == "/pairing/cancel" -> { pin = null; got("pairing cancelled"); json(status("SUCCESS")) }
            !known -> json(status("INVALID_AUTH"))
            path == "/key_command/" -> {
                // Only the first entry of KEYLIST is read and its ACTION is ignored, so each
                // request counts as one key here, while SmartCast acts on every key in the list.
                val k = body.getJSONArray("KEYLIST").getJSONObject(0)
                got("key ${k.getInt("CODESET")}/${k.getInt("CODE")}")
                if (k.getInt("CODESET") == 11) state = if (k.getInt("CODE") == 0) State.STANDBY else State.ON
                json(status("SUCCESS"))
            }
            path == "/app/launch" -> {
                val v = body.getJSONObject("VALUE")
                got("launch ${v.get("NAME_SPACE")}/${v.get("APP_ID")}")
                json(status("SUCCESS"))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }
}
