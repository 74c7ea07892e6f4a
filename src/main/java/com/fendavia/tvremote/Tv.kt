package com.fendavia.tvremote

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One registered TV: its address and pairing token. [brand] picks the
 * driver for it.
 */
data class Tv(
    val id: String,
    var name: String,
    var ip: String,
    var mac: String,
    var model: String,
    var token: String,
    /** Driver key. Defaults to Samsung. */
    var brand: String = "samsung",
    /** 0 = the driver's default. */
    var port: Int = 0,
) {
    /**
     * Stored shape, token included; fromJson reads it back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("ip", ip)
        .put("mac", mac)
        .put("model", model)
        .put("token", token)
        .put("brand", brand)
        .put("port", port)

    /** Public shape: the token is replaced by a paired flag. */
    @Throws(JSONException::class)
    fun toPublicJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("ip", ip)
        .put("mac", mac)
        .put("model", model)
        .put("paired", token.isNotEmpty())
        .put("brand", brand)
        .put("brandLabel", Brands.label(brand))
        .put("keys", JSONArray().also { arr -> Brands.keys(brand).forEach { arr.put(it) } })
        .put("setup", Brands.setupHelp(brand))

    companion object {
        // optString gives "" and optInt the given default for missing keys, so records without
        // brand or port load as Samsung on the driver's default port.
        fun fromJson(o: JSONObject) = Tv(
            id = o.optString("id"),
            name = o.optString("name"),
            ip = o.optString("ip"),
            mac = o.optString("mac"),
            model = o.optString("model"),
            token = o.optString("token"),
            brand = o.optString("brand").ifEmpty { "samsung" },
            port = o.optInt("port", 0),
        )
    }
}
