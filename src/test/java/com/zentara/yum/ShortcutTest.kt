package com.zentara.yum

import androidx.core.content.pm.ShortcutManagerCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShortcutTest {
    private val activity = startMainActivity()

    /** Each dynamic shortcut: id, short label, long label, and the URL it opens in MainActivity. */
    private fun launcher() = ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication()).map {
        "${it.id} ${it.shortLabel} | ${it.longLabel} | ${it.intent.component?.shortClassName} ${it.intent.data}"
    }.sorted()

    private fun item(type: String, title: String = type, url: String = "https://app.vendor.example/$type") =
        """{"type":"$type","title":"$title","url":"$url"}"""

    private fun setShortcuts(vararg items: String) = activity.send("setShortcuts", """{"items":[${items.joinToString(",")}]}""")

    @Test
    fun setShortcutsPutsTheValidEntriesOnTheLauncherAndSetBadgeResolves() {
        val long = "Tomato soup with basil and a long name"
        assertEquals("resolve {}", setShortcuts(item("soup", long), item("list", url = "http://app.vendor.example/l"), item("new")))
        assertEquals(
            listOf(
                "yum-new new | new | .MainActivity https://app.vendor.example/new",
                "yum-soup ${long.take(25)} | $long | .MainActivity https://app.vendor.example/soup"
            ),
            launcher()
        )
        assertEquals("resolve {}", activity.send("setBadge", """{"count":3}"""))
    }

    @Test
    fun missingItemsAreRejected() {
        assertEquals("reject items is required", activity.send("setShortcuts"))
    }

    @Test
    fun onlyTheFirstFourPositionsCountAndEntriesWithoutTypeOrTitleAreSkipped() {
        setShortcuts(item(""), item("a", title = ""), item("b"), item("c"), item("d"))
        assertEquals(listOf("yum-b", "yum-c"), launcher().map { it.substringBefore(' ') })
    }

    @Test
    fun aLaterCallReplacesTheWholeSet() {
        setShortcuts(item("a"), item("b"))
        setShortcuts(item("c"))
        assertEquals(listOf("yum-c"), launcher().map { it.substringBefore(' ') })
        setShortcuts()
        assertEquals(emptyList<String>(), launcher())
    }
}
