package com.fendavia.tvremote

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page and the app agree on the calls and events between them (read from the files). */
class PageTest {
    private val page = File("src/main/assets/index.html").readText()
    private val app = File("src/main/java/com/fendavia/tvremote/MainActivity.kt").readText()

    @Test fun everyCallIsHandledAndEveryEventHeard() {
        val handled = Regex("""^\s+"(\w+)" ->""", RegexOption.MULTILINE).findAll(app).map { it.groupValues[1] }.toSet()
        val called = Regex("""call\('(\w+)'""").findAll(page).map { it.groupValues[1] }.toSet()
        assertEquals(emptySet<String>(), called - handled)
        assertTrue(called.containsAll(listOf("init", "key", "text", "pairCode", "pairCancel", "guide", "sleepSet", "update")))

        val sent = Regex("""emit\("(\w+)"""").findAll(app).map { it.groupValues[1] }.toSet()
        val block = page.substringAfter("const events = {").substringBefore("\n};")
        val heard = Regex("""^\s+(\w+):""", RegexOption.MULTILINE).findAll(block).map { it.groupValues[1] }.toSet()
        assertEquals(sent, heard)
        for (hook in listOf("window.__resolve", "window.__event", "window.__back")) assertTrue(hook, "$hook =" in page)
    }
}
