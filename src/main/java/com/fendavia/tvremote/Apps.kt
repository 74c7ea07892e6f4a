/*
 * Holds a fixed catalog of streaming apps and resolves a spoken or typed name to one entry. Each
 * lookup first normalizes the input with plain. find then matches the result against each entry's
 * id or its says aliases. get and missing turn a failed lookup into a TvException whose text lists
 * every label through names.
 */
package com.fendavia.tvremote

object Apps {
    /**
     * Order matters here. find returns the first match, so an earlier entry wins if two entries
     * share an id or alias, and names lists the labels in this order. Aliases in says are compared
     * with the output of plain, so an alias can only match if it is lowercase, trimmed, and has no
     * leading "the " or trailing " app".
     */
    val ALL: List<TvApp> = listOf(
        TvApp("netflix", "Netflix", listOf("netflix"),
            listOf("3201907018807", "11101200001"), "12", "netflix", "https://www.netflix.com/title",
            listOf("com.netflix.ninja")),
        TvApp("youtube", "YouTube", listOf("youtube", "you tube"), listOf("111299001912"), "837", "youtube.leanback.v4", "https://www.youtube.com",
            listOf("com.amazon.firetv.youtube", "com.google.android.youtube.tv")),
        TvApp("prime", "Prime Video", listOf("prime video", "prime", "amazon prime video", "amazon prime", "amazon video"),
            listOf("3201910019365", "3201512006785"), "13", "amazon", "https://app.primevideo.com",
            listOf("com.amazon.avod", "com.amazon.cloud9", "com.amazon.avod.thirdpartyclient")),
        TvApp("disney", "Disney+", listOf("disney+", "disney plus", "disney"), listOf("3201901017640", "3202009021709", "3202204027038"), "291097", "com.disney.disneyplus-prod", "https://www.disneyplus.com",
            listOf("com.disney.disneyplus")),
        TvApp("hulu", "Hulu", listOf("hulu"), listOf("3201601007625"), "2285", "hulu", "https://www.hulu.com",
            listOf("com.hulu.plus")),
        TvApp("max", "Max", listOf("max", "hbo max", "hbo"), listOf("3202301029760", "3201601007230"), "61322", null, "https://play.max.com",
            listOf("com.wbd.stream", "com.hbo.hbonow")),
        TvApp("peacock", "Peacock", listOf("peacock", "peacock tv"), listOf("3202006020991"), "593099", null, "https://www.peacocktv.com",
            listOf("com.peacocktv.peacockandroid", "com.peacock.peacockfiretv")),
        TvApp("appletv", "Apple TV", listOf("apple tv", "apple tv+", "apple tv plus"), listOf("3201807016597"), "551012", "com.apple.appletv", "https://tv.apple.com",
            listOf("com.apple.atve.amazon.appletv")),
        TvApp("paramount", "Paramount+", listOf("paramount+", "paramount plus", "paramount"), listOf("3201710014981", "3202110025305"), "31440", null, "https://www.paramountplus.com/",
            listOf("com.cbs.ott")),
        TvApp("tubi", "Tubi", listOf("tubi", "tubi tv"), listOf("3201504001965"), "41468", null, "https://tubitv.com/",
            listOf("com.tubitv.ott", "com.tubitv")),
        TvApp("pluto", "Pluto TV", listOf("pluto tv", "pluto"), listOf("3201808016802"), "74519", null, "https://pluto.tv/en/live-tv",
            listOf("tv.pluto.android")),
        TvApp("youtubetv", "YouTube TV", listOf("youtube tv", "you tube tv"), listOf("3201707014489"), "195316", null, "https://tv.youtube.com",
            listOf("com.amazon.firetv.youtube.tv", "com.google.android.youtube.tvunplugged")),
        TvApp("spotify", "Spotify", listOf("spotify", "spotify music"), listOf("3201606009684"), "22297", "spotify-beehive", "spotify://",
            listOf("com.spotify.tv.android")),
        TvApp("plex", "Plex", listOf("plex"), listOf("3201512006963"), "13535", null, null,
            listOf("com.plexapp.android")),
        TvApp("sling", "Sling TV", listOf("sling tv", "sling"), listOf("3201707014448"), "46041", null, null,
            listOf("com.sling"))
    )

    /** Lowercase, turn "&amp;" into "&", trim, and drop a leading "the " and a trailing " app". */
    fun plain(s: String): String = s.lowercase()
        .replace("&amp;", "&").trim().removePrefix("the ").removeSuffix(" app").trim()

    /**
     * Makes two passes over ALL. The first pass looks for an exact id or alias match. Only if that
     * fails does the second pass strip spaces and compare against ids. For example, "Apple T V"
     * matches no alias, but "appletv" matches an id. An empty or unknown name returns null.
     */
    fun find(name: String): TvApp? {
        // Normalizes once so both passes compare the same form; "The Netflix App" becomes
        // "netflix".
        val id = plain(name)
        return ALL.firstOrNull { it.id == id || id in it.says }
            ?: ALL.firstOrNull { it.id == id.replace(" ", "") }
    }

    /** Require a known app, or throw a friendly TvException. */
    fun get(id: String): TvApp = find(id)
        ?: throw TvException("I don't know that app. I can open ${names()}.")

    /**
     * Joins the labels with ", " in ALL order for get's error message, giving "Netflix, YouTube,
     * Prime Video, …".
     */
    fun names(): String = ALL.joinToString(", ") { it.label }

    /** Throw the friendly "not on this brand" error. */
    fun missing(app: TvApp, tv: Tv): Nothing =
        throw TvException("${app.label} can't be opened on ${tv.name} from the phone.")
}
