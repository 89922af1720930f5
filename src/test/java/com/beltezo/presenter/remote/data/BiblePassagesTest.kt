/*
 * Checks the slides BiblePassages.item builds from a reference and its verses: the item's key and
 * first slide, the fill slide a banner layout adds, and how a long verse is cut to fit a layout's
 * per-slide limit.
 */
package com.beltezo.presenter.remote.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BiblePassagesTest {
    private val ref = "Genesis 1:1-2"
    private val verses = listOf(BibleVerse(1, "In the beginning"), BibleVerse(2, "And the earth"))

    @Test fun noBannerLayout() {
        val item = BiblePassages.item(ref, "KJV", SlideLayout.None, verses)
        assertEquals("##BIBLE##Genesis 1:1-2##VERSION##KJV##LAYOUT##None##LIVESTATE##6", item.key)
        assertEquals(MediaType.BiblePassage, item.mediaType)
        // The first slide, titled with the reference, starts with the reference in capitals and a
        // blank line before verse 1, and each later verse gets its own slide titled by chapter and
        // verse.
        assertEquals(listOf(
            DisplayItem(title = ref, text = "GENESIS 1:1-2\r\n\r\n1) In the beginning"),
            DisplayItem(title = "Genesis 1:2", text = "2) And the earth"),
        ), item.items)
    }

    @Test fun bannerLayoutAddsFillSlide() {
        val items = BiblePassages.item(ref, "KJV", SlideLayout.Bottom, verses).items
        assertEquals(3, items.size)
        assertTrue(items.all { it.bannerText == ref })
        assertEquals(listOf(2, 2, 5), items.map { it.displayLayout })
        assertEquals(DisplayItem(title = "$ref - Banner", bannerText = ref, imageSource = ref, displayLayout = 5), items.last())
    }

    // 3 + 25 * 10 - 1 = 252 characters: more than the 127 an edge layout (Top) allows per slide.
    private val long = List(25) { "abcdefghi" }.joinToString(" ")
    /**
     * Drops the first slide, which holds verse 1, and the trailing one, leaving only the slides of
     * verse 2.
     */
    private fun longSlides() = BiblePassages.item(ref, "KJV", SlideLayout.Top, listOf(BibleVerse(1, "x"), BibleVerse(2, long)))
        .items.drop(1).dropLast(1).map { it.text }

    @Test fun longVerseIsSplitIntoSlides() {
        val slides = longSlides()
        assertTrue(slides.size > 1)
        // Joining with single spaces gives back the whole verse, so it is cut only at spaces and
        // no word is lost.
        assertEquals("2) $long", slides.joinToString(" "))
    }

    @Test fun longVerseSlidesStayWithinTheLayoutBudget() =
        assertTrue(longSlides().toString(), longSlides().all { it.length <= 127 })
}
