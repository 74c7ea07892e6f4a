/*
 * Fetches a day's schedule as JSON over HTTP and reshapes its entries into flat JSONObjects for
 * the guide screens. Both tv() and streaming() go through fetch(), which caches each parsed
 * response by URL for twenty minutes and turns network or HTTP failures into TvException messages
 * meant for the user. tv() converts airtimes to minutes past midnight, applies the local clock
 * shift, labels, sorts and caps the grid. streaming() keeps only entries whose web channel
 * Apps.find matches, and folds repeats of one show on one app into a count.
 */
package com.fendavia.tvremote

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * TV guide built from TVmaze's public schedule, for broadcast networks and
 * streaming services.
 */
object Guide {

    /** The schedule server's address. */
    @Volatile var server = "https://api.tvmaze.com"

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Short-lived cache so day-hopping around the grid does not refetch. */
    private val cache = HashMap<String, Pair<Long, JSONArray>>()
    private const val TTL_MS = 20 * 60 * 1000L

    /**
     * The cache key is the whole URL, so a new server or date gets its own entry; a stale entry is
     * only replaced, never removed.
     */
    private fun fetch(url: String): JSONArray {
        cache[url]?.let {
            if (System.currentTimeMillis() - it.first < TTL_MS) return it.second
        }
        val resp = try {
            client.newCall(
                Request.Builder().url(url).header("User-Agent", "TVRemote/1.0 (Example Devworks)").build()
            ).execute()
        } catch (e: Exception) {
            // Any exception from execute, including the client's timeouts, becomes this one
            // message and the cause is dropped.
            throw TvException("Couldn't load the guide. Check that this phone is online.")
        }
        resp.use { r ->
            if (!r.isSuccessful) throw TvException("The guide isn't available right now (error ${r.code}). Try again in a minute.")
            // A missing body parses as an empty array, so the caller returns an empty list; a body
            // that is not a JSON array throws JSONException instead.
            val arr = JSONArray(r.body?.string() ?: "[]")
            // Only successful, parsed responses are cached, so an error is retried on the next
            // call.
            cache[url] = System.currentTimeMillis() to arr
            return arr
        }
    }

    /**
     * Offsets count from today in device time, so -1 is yesterday, and Calendar carries month and
     * year rollovers.
     */
    private fun day(offset: Int): String {
        val c = java.util.Calendar.getInstance()
        c.add(java.util.Calendar.DAY_OF_YEAR, offset)
        return java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }

    /** Shifts listings an hour earlier on Central and Mountain (except Arizona) clocks. */
    private fun clockShiftMinutes(): Int {
        // rawOffset leaves out daylight saving, so Central stays -6 all year; a zone such as -3:30
        // truncates to -3 and gets no shift.
        val offHours = (java.util.TimeZone.getDefault().rawOffset / 3_600_000)
        return when {
            offHours == -6 -> -60                                  // Central
            offHours == -7 && java.util.TimeZone.getDefault().id != "America/Phoenix" -> -60
            else -> 0
        }
    }

    private fun label(minutes: Int): String {
        // Wraps negative or past-midnight minutes into 0..1439, e.g. 1410 + 60 = 1470 becomes 30,
        // "12:30 AM".
        val m = ((minutes % 1440) + 1440) % 1440
        val h = m / 60
        val mm = m % 60
        // Hours 0 and 12 show as 12; 780 minutes gives h 13, "1:00 PM".
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        return "$h12:${mm.toString().padStart(2, '0')} ${if (h < 12) "AM" else "PM"}"
    }

    private fun image(show: JSONObject?): String =
        show?.optJSONObject("image")?.optString("medium").orEmpty().replace("http://", "https://")

    /** Formats "S1 E2: Title", dropping blank and placeholder titles. */
    private fun episodeLine(ep: JSONObject): String {
        val title = ep.optString("name")
        val season = ep.optInt("season", 0)
        val number = ep.optInt("number", 0)
        // A season above 99 or a missing number drops the prefix, leaving only the title.
        var line = if (season in 1..99 && number > 0) "S$season E$number" else ""
        // Generic "Episode N" titles add nothing.
        val cleanTitle = if (title.isBlank() || title.matches(Regex("^Episode \\d+$"))) "" else title
        if (line.isNotEmpty() && cleanTitle.isNotEmpty()) line += ": $cleanTitle"
        else if (line.isEmpty()) line = cleanTitle
        return line
    }

    /** Broadcast grid for one day; past shows filtered for today only. */
    fun tv(dayOffset: Int, channels: JSONObject): JSONArray {
        val arr = fetch("$server/schedule?country=US&date=${day(dayOffset)}")
        val shift = clockShiftMinutes()
        val nowCal = java.util.Calendar.getInstance()
        val nowMin = nowCal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + nowCal.get(java.util.Calendar.MINUTE)

        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val show = e.optJSONObject("show") ?: continue
            val network = show.optJSONObject("network")?.optString("name") ?: ""
            if (network.isEmpty()) continue
            val air = e.optString("airtime")
            val parts = air.split(":")
            if (parts.size != 2) continue
            // Missing minutes count as 0 and a bad hour skips the entry; "20:00" on a Central
            // clock gives 1200 - 60 = 1140.
            val start = (parts[0].toIntOrNull() ?: continue) * 60 + (parts[1].toIntOrNull() ?: 0) + shift
            // A show shifted before midnight, such as "00:30" minus 60 = -30, is dropped rather
            // than moved to the previous day.
            if (start !in 0..1439) continue
            // Missing runtime means 30; anything under 5 is raised to 5.
            val len = e.optInt("runtime", 30).coerceAtLeast(5)
            // For today, a show ending exactly now already counts as over and is left out.
            if (dayOffset == 0 && start + len <= nowMin) continue

            out.add(JSONObject()
                .put("start", start)
                .put("time", label(start))
                .put("end", label(start + len))
                .put("onNow", dayOffset == 0 && start <= nowMin && nowMin < start + len)
                .put("show", show.optString("name"))
                .put("episode", episodeLine(e))
                .put("network", network)
                .put("channel", if (channels.optString(network).isEmpty()) JSONObject.NULL else channels.optString(network))
                .put("image", image(show)))
        }
        // Within one start time, entries with a mapped channel come first, then network names
        // alphabetically.
        out.sortWith(compareBy({ it.optInt("start") }, { if (it.isNull("channel")) 1 else 0 }, { it.optString("network") }))
        // The cap applies after sorting, so the earliest 400 entries remain.
        return JSONArray(out.take(400))
    }

    /**
     * Streaming titles for one day, grouped per show and app, most episodes
     * first.
     */
    fun streaming(dayOffset: Int): JSONArray {
        val arr = fetch("$server/schedule/web?date=${day(dayOffset)}")
        val shows = LinkedHashMap<String, JSONObject>()   // "show|app id" -> entry
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val show = e.optJSONObject("_embedded")?.optJSONObject("show") ?: continue
            val channelName = show.optJSONObject("webChannel")?.optString("name") ?: ""
            // The retry without a trailing "+" lets such a channel match an app listed under the
            // shorter name; unmatched channels are skipped.
            val app = Apps.find(channelName) ?: Apps.find(channelName.removeSuffix("+")) ?: continue
            val key = show.optString("name") + "|" + app.id
            val existing = shows[key]
            if (existing != null) {
                existing.put("count", existing.optInt("count") + 1)
                // From the second entry on, the episode line becomes a count, e.g. the third gives
                // "3 new episodes".
                existing.put("episode", "${existing.optInt("count")} new episodes")
            } else {
                shows[key] = JSONObject()
                    .put("show", show.optString("name"))
                    .put("episode", episodeLine(e))
                    .put("service", app.label)
                    .put("app", app.id)
                    .put("count", 1)
                    .put("image", image(show))
            }
        }
        // Negating count sorts most episodes first, ties go by service label, and the stable sort
        // keeps first-seen order after that.
        return JSONArray(shows.values.sortedWith(compareBy({ -it.optInt("count") }, { it.optString("service") })))
    }
}
