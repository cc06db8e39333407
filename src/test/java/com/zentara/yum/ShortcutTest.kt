/*
 * Checks setShortcuts through the bridge: which entries reach the launcher as dynamic shortcuts,
 * with what labels and targets, and that each call replaces the previous set.
 */
package com.zentara.yum

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortcutTest {
    private val activity = startMainActivity()

    /**
     * By default an item's title is its type and its URL is an https address ending in the type,
     * so each test changes only what it checks.
     */
    private fun item(type: String, title: String = type, url: String = "https://app.vendor.example/$type") =
        """{"type":"$type","title":"$title","url":"$url"}"""

    private fun setShortcuts(vararg items: String) = activity.send("setShortcuts", """{"items":[${items.joinToString(",")}]}""")

    @Test
    fun setShortcutsPutsTheValidEntriesOnTheLauncherAndSetBadgeResolves() {
        val long = "Tomato soup with basil and a long name"
        // The list item is dropped for its http URL. Soup's short label is cut to 25 characters
        // while its long label keeps the whole title. Ids are sorted, so new comes before soup.
        assertEquals("resolve {}", setShortcuts(item("soup", long), item("list", url = "http://app.vendor.example/l"), item("new")))
        assertEquals(
            listOf(
                "yum-new: new | new | opens https://app.vendor.example/new in .MainActivity",
                "yum-soup: ${long.take(25)} | $long | opens https://app.vendor.example/soup in .MainActivity"
            ),
            launcherShortcuts()
        )
        assertEquals("resolve {}", activity.send("setBadge", """{"count":3}"""))
    }

    @Test
    fun missingItemsAreRejected() {
        assertEquals("reject items is required", activity.send("setShortcuts"))
    }

    @Test
    fun onlyTheFirstFourPositionsCountAndEntriesWithoutTypeOrTitleAreSkipped() {
        // Of the first four positions, the first has no type and the second no title, leaving b
        // and c; d lies beyond them.
        setShortcuts(item(""), item("a", title = ""), item("b"), item("c"), item("d"))
        assertEquals(listOf("yum-b", "yum-c"), launcherShortcuts().map { it.substringBefore(':') })
    }

    @Test
    fun aLaterCallReplacesTheWholeSet() {
        setShortcuts(item("a"), item("b"))
        setShortcuts(item("c"))
        assertEquals(listOf("yum-c"), launcherShortcuts().map { it.substringBefore(':') })
        setShortcuts()
        assertEquals(emptyList<String>(), launcherShortcuts())
    }
}
