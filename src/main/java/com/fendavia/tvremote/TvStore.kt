package com.fendavia.tvremote

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import java.util.UUID

/**
 * The saved TVs, which one was used last, and the app's settings, kept in
 * SharedPreferences. Each TV owns its own facts (see Tv).
 */
class TvStore(context: Context) {
    private val prefs = context.getSharedPreferences("tv_remote", Context.MODE_PRIVATE)

    @Synchronized
    fun all(): MutableList<Tv> {
        val arr = try {
            // A corrupt saved list reads as empty, and the next write replaces it.
            JSONArray(prefs.getString("tvs", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        // Entries that are not objects, or that Tv.fromJson rejects, are skipped.
        return (0 until arr.length()).mapNotNullTo(ArrayList()) { arr.optJSONObject(it)?.let { o -> Tv.fromJson(o) } }
    }

    @Synchronized
    private fun write(list: List<Tv>) {
        val arr = JSONArray()
        for (tv in list) arr.put(tv.toJson())
        // apply() writes to disk later, but the next all() already sees the new list.
        prefs.edit().putString("tvs", arr.toString()).apply()
    }

    @Synchronized
    fun get(id: String): Tv? = all().firstOrNull { it.id == id }

    // Upsert a discovered TV by id: a rediscovered one updates its facts. A new
    // one is added, and any other record that held the same address forgets that
    // address. The first TV saved while no last id is set becomes the last one.
    @Synchronized
    fun upsert(found: Tv): Tv {
        // Read, change and write stay under one lock, so two upserts cannot drop each other's
        // changes.
        val list = all()
        list.firstOrNull { it.id == found.id }?.let { own ->
            own.ip = found.ip
            if (found.mac.isNotEmpty()) own.mac = found.mac
            if (found.model.isNotEmpty()) own.model = found.model
            if (found.port != 0) own.port = found.port
            write(list)
            return own
        }
        // Only the new record keeps this address, so a lookup by address finds at most one of
        // these TVs.
        list.filter { it.ip == found.ip }.forEach { it.ip = "" }
        list.add(found)
        write(list)
        if (lastId == null) lastId = found.id
        return found
    }

    // Applies change to one saved TV and writes the set back. Returns the
    // updated TV; null if no TV has that id.
    @Synchronized
    fun update(id: String, change: (Tv) -> Unit): Tv? {
        val list = all()
        val tv = list.firstOrNull { it.id == id } ?: return null
        change(tv)
        write(list)
        return tv
    }

    @Synchronized
    fun remove(id: String) {
        val list = all().filterNot { it.id == id }
        write(list)
        // When the last-used TV is removed, the first one left takes its place; null once none
        // remain.
        if (lastId == id) lastId = list.firstOrNull()?.id
    }

    var lastId: String?
        get() = prefs.getString("last", null)
        set(value) = prefs.edit().putString("last", value).apply()

    /** Is the notification bar on? On by default. */
    var barOn: Boolean
        get() = prefs.getBoolean("bar", true)
        set(value) = prefs.edit().putBoolean("bar", value).apply()

    /** Has the one-time ask already happened? */
    var barAsked: Boolean
        get() = prefs.getBoolean("bar_asked", false)
        set(value) = prefs.edit().putBoolean("bar_asked", value).apply()

    /** Volume (and mute) driven by the phone's slider? On by default. */
    var volumeKeys: Boolean
        get() = prefs.getBoolean("volume_keys", true)
        set(value) = prefs.edit().putBoolean("volume_keys", value).apply()

    /** Pending sleep timer: its deadline, and the id of the TV it is for.
     * 0 when no timer runs. */
    var sleepAt: Long
        get() = prefs.getLong("sleep_at", 0)
        set(value) = prefs.edit().putLong("sleep_at", value).apply()

    var sleepTv: String
        get() = prefs.getString("sleep_tv", "") ?: ""
        set(value) = prefs.edit().putString("sleep_tv", value).apply()

    /** Channel numbers by network name, e.g. {"ABC": "7", "CBS": "4"}. */
    var channels: JSONObject
        get() {
            // Each read parses a fresh object, so edits count only when assigned back through the
            // setter.
            prefs.getString("channels", null)?.let {
                try {
                    return JSONObject(it)
                } catch (e: Exception) {
                    // Corrupt JSON: fall through to the default below.
                }
            }
            // Unset: default numbers only for the America/Denver time zone,
            // empty anywhere else.
            return JSONObject().apply {
                if (TimeZone.getDefault().id == "America/Denver") {
                    put("ABC", "7").put("CBS", "4").put("NBC", "9")
                    put("FOX", "31").put("PBS", "6").put("The CW", "2")
                }
            }
        }
        set(value) = prefs.edit().putString("channels", value.toString()).apply()

    // A stable per-install random name for this phone, made on first use.
    val phoneId: String
        /**
         * Locked so two first calls cannot make and store two different ids.
         */
        @Synchronized get() {
            prefs.getString("phone_id", null)?.let { return it }
            // For example "tvremote-" plus the first 8 UUID characters, such as
            // "tvremote-3f2a9c1e".
            val id = "tvremote-" + UUID.randomUUID().toString().take(8)
            prefs.edit().putString("phone_id", id).apply()
            return id
        }
}
