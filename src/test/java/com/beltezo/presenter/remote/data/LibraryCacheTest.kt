/*
 * Runs LibraryCache against a temporary file: snapshots from several machines stored side by side
 * with shared songs, song edits that stay pending until sent or dropped, and a single-snapshot
 * file read in as one machine.
 */
package com.beltezo.presenter.remote.data

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryCacheTest {
    private var share = true
    /**
     * Deleted at once so the cache starts with no file on disk.
     */
    private val file = File.createTempFile("library", ".json").also { it.delete(); it.deleteOnExit() }
    /**
     * Read through the lambda, so flipping share changes the loads that follow.
     */
    private val cache = LibraryCache(file, sharePlaylists = { share }, onSummaries = {})

    /**
     * One-slide songs, so the slide text tells two copies with the same name apart.
     */
    private fun song(name: String, text: String = "") = MediaItem(name = name, items = listOf(DisplayItem(text = text)))
    private fun snapshot(pc: String, playlist: String, songs: List<MediaItem>) = LibrarySnapshot(
        serverUrl = "http://$pc/", serverName = pc, machineName = pc, updatedAt = 1,
        playlist = listOf(PlaylistEntry(MediaItem(name = playlist))), songs = songs,
        media = listOf(MediaItem(name = "$pc.mp4", mediaTypeId = MediaType.Video.id)),
    )

    @Test fun machinesKeepTheirOwnMediaAndSongsAccumulate() = runBlocking {
        cache.save(snapshot("PC1", "p1", listOf(song("A", "mine"))))
        cache.save(snapshot("PC2", "p2", listOf(song("a", "theirs"), song("B"))))
        val pc1 = cache.loadFor("http://PC1/", "pc1")!!
        val pc2 = cache.loadFor("http://PC2/", "PC2")!!
        assertEquals(listOf("PC1.mp4"), pc1.media.map { it.name })
        assertEquals(listOf("PC2.mp4"), pc2.media.map { it.name })
        // The first stored "A" wins over PC2's "a"; PC2's "B" joins.
        assertEquals(listOf(song("A", "mine"), song("B")), cache.songs())
        // load returns the snapshot saved last.
        assertEquals(pc2, cache.load())
        // Sharing on: every machine sees the playlist saved last; off: its own.
        assertEquals("p2", pc1.playlist.single().item.name)
        share = false
        assertEquals("p1", cache.loadFor("http://PC1/", "PC1")!!.playlist.single().item.name)
        assertEquals("p2", cache.loadFor("http://PC2/", "PC2")!!.playlist.single().item.name)
    }

    @Test fun songEditsArePendingUntilSentOrDropped() = runBlocking {
        val old = song("A", "old")
        cache.save(snapshot("PC1", "A", listOf(old)))
        val edited = song("A", "new")
        cache.saveSong(old, edited)
        // The edit is filed under the key pc:pc1 for machine PC1 and holds both the song before it
        // and after it.
        val pending = cache.pendingSongEdits("pc:pc1").single()
        assertEquals(old, pending.before)
        assertEquals(edited, pending.song)
        // Marking the edit sent by its id clears it from the per-key list and from the overall
        // flag.
        cache.songEditSent("pc:pc1", pending.editId, edited)
        assertEquals(emptyList<SongToSend>(), cache.pendingSongEdits("pc:pc1"))
        assertFalse(cache.hasPendingSongEdits())

        // Keeping the PC's version drops the edit and undoes the rename everywhere.
        cache.saveSong(edited, song("A2", "renamed"))
        val id = cache.pendingSongEdits("pc:pc1").single().editId
        cache.keepPcSong(id, old)
        assertEquals(listOf(old), cache.songs())
        // The playlist entry, renamed along with the song, carries the name A again.
        assertEquals("A", cache.load()!!.playlist.single().item.name)
        assertFalse(cache.hasPendingSongEdits())
    }

    @Test fun legacySingleSlotFileIsAdoptedAsOneMachine() = runBlocking {
        file.writeText("""{"serverUrl":"http://old/","serverName":"Old","updatedAt":5,
            "playlist":[{"item":{"Name":"A"}}],"songs":[{"Name":"A"}],"playlistChangedOffline":true}""")
        val loaded = cache.load()!!
        // With no machine name in the file, the key is built from the server URL and the source
        // name comes from serverName.
        assertEquals("url:http://old/", loaded.key)
        assertEquals("Old", loaded.sourceName)
        assertEquals(listOf(MediaItem(name = "A")), loaded.songs)
        assertEquals(listOf("A"), LibrarySync.keys(loaded.playlist))
        // Every cached song counts as on the server, and the offline-change flag survives.
        assertEquals(setOf("a"), loaded.serverSongKeys)
        assertTrue(loaded.playlistChangedOffline)
        // A null machine name still finds the adopted snapshot when given its URL.
        assertEquals(loaded, cache.loadFor("http://old/", null))
    }
}
