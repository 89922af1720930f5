package com.beltezo.presenter.remote.data

import com.beltezo.presenter.remote.data.LibrarySync.Difference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LibrarySyncTest {
    private fun song(name: String, author: String = "") = MediaItem(name = name, author = author)
    private fun songs(vararg names: String) = names.map { song(it) }
    private fun entries(vararg names: String) = names.map { PlaylistEntry(song(it)) }

    @Test fun compareOnConnect() {
        // Equal lists are silent even with no agreed order.
        assertNull(LibrarySync.compareOnConnect(entries("a", "b"), null, songs("a", "b")))
        // Phone unchanged since the last agreement stays silent although the PC differs.
        assertNull(LibrarySync.compareOnConnect(entries("a"), listOf("a"), songs("a", "b")))
        // Multiset counts: a duplicated "a" on the phone still counts as added.
        val diff = LibrarySync.compareOnConnect(entries("a", "a", "c"), listOf("x"), songs("a", "b"))
        assertEquals(Difference(added = 2, removed = 1), diff)
        assertFalse(diff!!.reordered)
        assertTrue(LibrarySync.compareOnConnect(entries("a", "b"), null, songs("b", "a"))!!.reordered)
    }

    @Test fun songsToSend() {
        val playlist = listOf(
            PlaylistEntry(song("A")), PlaylistEntry(MediaItem(name = "V", mediaTypeId = MediaType.Video.id)),
            PlaylistEntry(song("a")), PlaylistEntry(song("B")), PlaylistEntry(song("C")),
        )
        val local = song("a", author = "local")
        assertEquals(emptyList<MediaItem>(), LibrarySync.songsToSend(playlist, listOf(local), null))
        // Video skipped, "A"/"a" deduped, "B" already on the PC (case-folded), local copy of "a" preferred.
        assertEquals(listOf(local, song("C")), LibrarySync.songsToSend(playlist, listOf(local), setOf("b")))
    }

    @Test fun mergeSongsAndSongsReceived() {
        val (merged, known) = LibrarySync.mergeSongs(songs("A", "B"), songs("b", "C", "C"))
        assertEquals(songs("A", "B", "C", "C"), merged)
        assertEquals(setOf("a", "b"), known)
        assertEquals(2, LibrarySync.songsReceived(songs("A", "B", "B"), songs("a")))
    }
}
