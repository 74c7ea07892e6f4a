package com.fendavia.tvremote

/**
 * An app the way a person asks for it: spoken names ("Netflix") plus the
 * identifier that launches it on each platform.
 */
class TvApp(
    /** Stable key for this app. */
    val id: String,
    /** Display name of this app. */
    val label: String,
    /** How a person asks for this app, compared against [Apps.plain] titles. */
    val says: List<String>,
    /** Samsung app ids; empty when none are known. */
    val samsung: List<String> = emptyList(),
    val roku: String? = null,
    val lg: String? = null,
    val android: String? = null,
    /** Fire TV identifiers; empty when none are known. */
    val fire: List<String> = emptyList(),
) {
    /**
     * How well one device title answers to this app: 2 for an exact spoken
     * name, 1 when the title starts with one (followed by " ", ":" or " -"),
     * else 0.
     */
    fun fit(title: String): Int {
        // An empty title never fits, even against an empty spoken name.
        val t = Apps.plain(title)
        if (t.isEmpty()) return 0
        if (says.any { it == t }) return 2
        // The separator requirement stops a spoken name from matching a longer word: "hulu" fits
        // "hulu: live" with 1, but not "huluplus".
        if (says.any { t.startsWith("$it ") || t.startsWith("$it:") || t.startsWith("$it -") }) {
            return 1
        }
        return 0
    }

    /**
     * The first element of the best-fitting (id, title) pair, or null when
     * none fits. Quality ties keep the first offered.
     */
    fun pick(found: List<Pair<String, String>>): String? =
        found.map { it.first to fit(it.second) }
            .filter { it.second > 0 }
            .maxByOrNull { it.second }
            ?.first
}
