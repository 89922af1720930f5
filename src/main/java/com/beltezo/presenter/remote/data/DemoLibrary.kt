package com.beltezo.presenter.remote.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Reserved library id for the offline demo catalogue that ships inside the app.
 * The catalogue is read from the app's assets; only its playlist is stored locally.
 */
object DemoLibrary {
    const val KEY = "demo"

    /** Display name of the demo library. */
    const val NAME = "Demo library"

    /** Bundled offline catalogue. See assets/demo_library.json. */
    private const val ASSET = "demo_library.json"

    /**
     * The library's playlist is persisted separately from the catalogue itself,
     * so edits survive re-reading the bundled catalogue on every launch.
     */
    private const val PLAYLIST_FILE = "demo_playlist.json"

    /**
     * Load the bundled catalogue plus any locally saved [PLAYLIST_FILE]. Saved song
     * entries are matched back to the catalogue by [songKey]; songs no longer in the
     * catalogue drop out of the restored playlist.
     */
    suspend fun load(context: Context): LibrarySnapshot = withContext(Dispatchers.IO) {
        // Unlike the playlist, a missing or unreadable catalogue asset is not caught, so load
        // fails.
        val json = context.assets
            .open(ASSET)
            .bufferedReader()
            .use { it.readText() }
        val songs = parse(json)
        // Best-effort: a corrupt/missing playlist file shouldn't prevent the
        // catalogue itself from loading at all.
        val savedPlaylist = runCatching {
            // A missing file gives null, so the playlist restores as empty.
            playlistFile(context).takeIf { it.exists() }?.readText()
                ?.let { apiJson.decodeFromString(ListSerializer(PlaylistEntry.serializer()), it) }
        }.getOrNull().orEmpty()
        // If two songs share a key, the later one in the catalogue wins.
        val songByKey = songs.associateBy(::songKey)
        val playlist = savedPlaylist.mapNotNull { entry ->
            if (entry.item.mediaType == MediaType.Song) {
                // Saved song entries take the current catalogue item, so catalogue edits show up
                // in the restored playlist. A song whose key is gone yields null and is dropped;
                // non-song entries are kept exactly as saved.
                songByKey[songKey(entry.item)]?.let { entry.copy(item = it) }
            } else {
                entry
            }
        }
        snapshot(songs, playlist)
    }

    /** Persist the demo library's current playlist. The bundled catalogue itself
     *  is re-read from the app's assets on every [load], so it never needs saving. */
    suspend fun savePlaylist(context: Context, playlist: List<PlaylistEntry>) = withContext(Dispatchers.IO) {
        // Overwrites the whole file each time; an empty playlist is saved as an empty list.
        playlistFile(context).writeText(apiJson.encodeToString(ListSerializer(PlaylistEntry.serializer()), playlist))
    }

    private fun playlistFile(context: Context): File = File(context.filesDir, PLAYLIST_FILE)

    /**
     * A catalogue without songs parses to no songs rather than failing.
     */
    @Serializable
    private data class Bundled(
        val songs: List<MediaItem> = emptyList(),
    )

    /** Parses the bundled catalogue into its songs. */
    internal fun parse(json: String): List<MediaItem> = apiJson
        .decodeFromString(Bundled.serializer(), json)
        .songs

    /** Builds the demo library's snapshot from its songs and playlist. */
    internal fun snapshot(songs: List<MediaItem>, playlist: List<PlaylistEntry> = emptyList()) = LibrarySnapshot(
        serverUrl = "",
        serverName = NAME,
        updatedAt = 0,
        playlist = playlist,
        songs = songs,
        agreedPlaylist = LibrarySync.keys(playlist),
    )
}
