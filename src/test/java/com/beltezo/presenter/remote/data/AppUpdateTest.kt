/*
 * Pins down the update rules of AppUpdate with fixed inputs: how two version strings compare, when
 * a start offers an update or checks for one given a now and earlier timestamps, and how the
 * latest version is read from a page.
 */
package com.beltezo.presenter.remote.data

import com.beltezo.presenter.remote.data.AppUpdate.CHECK_INTERVAL
import com.beltezo.presenter.remote.data.AppUpdate.PUT_OFF_FOR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateTest {
    @Test fun isNewer() {
        // Parts compare as numbers, so 10 beats 9, and a missing trailing part counts as zero, so
        // neither 3.2 nor 3.2.0 is newer than the other.
        assertTrue(AppUpdate.isNewer("3.2.10", "3.2.9"))
        assertFalse(AppUpdate.isNewer("3.2.9", "3.2.10"))
        assertFalse(AppUpdate.isNewer("3.2", "3.2.0"))
        assertFalse(AppUpdate.isNewer("3.2.0", "3.2"))
        assertTrue(AppUpdate.isNewer("3.2.1", "3.2"))
        assertTrue(AppUpdate.isNewer("3.3b", "3.2.9"))
    }

    @Test fun shouldOfferOnStart() {
        // A multiple of PUT_OFF_FOR far above it, so now minus PUT_OFF_FOR stays positive.
        val now = 100 * PUT_OFF_FOR
        assertFalse(AppUpdate.shouldOfferOnStart("3.2", "3.2", null, now))
        assertTrue(AppUpdate.shouldOfferOnStart("3.3", "3.2", null, now))
        // A put-off for another version does not hold back the offer, while one for the same
        // version holds until PUT_OFF_FOR has passed.
        assertTrue(AppUpdate.shouldOfferOnStart("3.3", "3.2", "3.2.5" to now, now))
        assertFalse(AppUpdate.shouldOfferOnStart("3.3", "3.2", "3.3" to now - PUT_OFF_FOR + 1, now))
        assertTrue(AppUpdate.shouldOfferOnStart("3.3", "3.2", "3.3" to now - PUT_OFF_FOR, now))
        assertTrue(AppUpdate.shouldOfferOnStart("3.3", "3.2", "3.3" to now + 1, now))
    }

    @Test fun shouldCheckOnStart() {
        val now = 100 * CHECK_INTERVAL
        assertFalse(AppUpdate.shouldCheckOnStart(false, 0, now))
        // One unit short of CHECK_INTERVAL does not check, exactly CHECK_INTERVAL does, and so
        // does a last check stamped after now.
        assertFalse(AppUpdate.shouldCheckOnStart(true, now - CHECK_INTERVAL + 1, now))
        assertTrue(AppUpdate.shouldCheckOnStart(true, now - CHECK_INTERVAL, now))
        assertTrue(AppUpdate.shouldCheckOnStart(true, now + 1, now))
    }

    @Test fun latestVersionOnPage() {
        val other = "<p>Android remote 9.9</p>"
        assertEquals("3.2.10", AppUpdate.latestVersionOnPage(
            "$other<div id=\"androidremote\"><h2>Android remote  3.2.10</h2></div>"))
        assertNull(AppUpdate.latestVersionOnPage(other))
        assertNull(AppUpdate.latestVersionOnPage("$other<div id=\"androidremote\">soon</div>"))
    }
}
