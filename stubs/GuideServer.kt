// Stand-in for the TV-guide schedule server (see README): the two schedule calls Guide makes,
// each answer built for the date asked from the recurring shows in stubs/guide.json.
package stubs

import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GuideServer(ip: String) : StandIn("guide", ip, "") {
    private val data = JSONObject(File("stubs/guide.json").readText())
    /** An HTTP status to fail every call with; 0 answers. */
    @Volatile var failing = 0

    val address get() = "http://$ip"

    override fun reset() {
        super.reset()
        failing = 0
    }

    override fun act(what: String) { failing = what.toIntOrNull() ?: 0 }

    override fun up() = http(80) { answer(it) }

    private fun answer(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        got("GET ${url.encodedPath}?${url.encodedQuery}")
        if (failing != 0) return MockResponse().setResponseCode(failing)
        val date = LocalDate.parse(url.queryParameter("date") ?: return MockResponse().setResponseCode(400))
        return when (url.encodedPath) {
            "/schedule" -> MockResponse().setBody(day(date, data.getJSONArray("broadcast")).toString())
            "/schedule/web" -> MockResponse().setBody(day(date, data.getJSONArray("streaming")).toString())
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Every episode that airs on [date]: numbered by the weeks since the season began. */
    private fun day(date: LocalDate, shows: JSONArray): JSONArray {
        val out = JSONArray()
        val week = ChronoUnit.WEEKS.between(LocalDate.of(2026, 1, 5), date).toInt()
        for (i in 0 until shows.length()) {
            val s = shows.getJSONObject(i)
            val days = s.getJSONArray("days").let { d -> (0 until d.length()).map { d.getInt(it) } }
            if (date.dayOfWeek.value !in days) continue
            repeat(s.optInt("episodes", 1)) { n ->
                val number = Math.floorMod(week, 20) * s.optInt("episodes", 1) + n + 1
                val episode = JSONObject().put("airdate", date.toString()).put("airtime", s.optString("airtime"))
                    .put("runtime", s.optInt("runtime", 30)).put("season", s.getInt("season")).put("number", number)
                    .put("name", if (number % 3 == 0) "Episode $number" else "${s.getString("show")} Part $number")
                val show = JSONObject().put("name", s.getString("show")).put("image", JSONObject.NULL)
                // Broadcast episodes carry their show; streaming ones embed it, with its web channel.
                if (s.has("network")) episode.put("show", show.put("network", JSONObject().put("name", s.getString("network"))))
                else episode.put("_embedded", JSONObject().put("show", show.put("webChannel", JSONObject().put("name", s.getString("webChannel")))))
                out.put(episode)
            }
        }
        return out
    }
}
