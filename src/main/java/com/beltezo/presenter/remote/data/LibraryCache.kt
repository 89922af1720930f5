package com.beltezo.presenter.remote.data

/**
 * Pure cache transformations. Keys may differ in case, so every comparison
 * folds case; the incoming song's own key always survives.
 */
internal fun MediaItem.songKey(): String = identityKey.lowercase()

/**
 * Replaces the first entry matched by case-folded [key] with [song], drops other
 * matches and entries with the song's own key, else appends.
 */
internal fun List<MediaItem>.withSong(key: String, song: MediaItem): List<MediaItem> {
    val incoming = song.songKey()
    var replaced = false
    // [key] must already be lowercased, since it is compared with songKey(). With key "a" and song
    // "C", [A, a, B] becomes [C, B].
    val result = mapNotNull { item ->
        when {
            item.songKey() == key && !replaced -> {
                replaced = true
                song
            }
            // Entries already holding the incoming key are dropped, so [X, c] with key "x" and
            // song "C" becomes [C], with no duplicate.
            item.songKey() == key || item.songKey() == incoming -> null
            else -> item
        }
    }
    // With no match the song is added at the end.
    return if (replaced) result else result + song
}

/**
 * Replaces every matching Song entry, so repeats in the playlist all change.
 */
internal fun List<PlaylistEntry>.playlistWithSong(key: String, song: MediaItem): List<PlaylistEntry> =
    map { entry ->
        if (entry.item.mediaType == MediaType.Song && entry.item.songKey() == key) {
            entry.copy(item = song)
        } else {
            entry
        }
    }

/** Swaps the agreed-order key naming [key] (case-folded) for the incoming identity key. */
internal fun List<String>.withSongKey(key: String, song: MediaItem): List<String> =
    map { if (it.lowercase() == key) song.identityKey else it }

/**
 * A null agreed order stays null.
 */
internal fun LibrarySnapshot.withSong(key: String, song: MediaItem): LibrarySnapshot =
    copy(
        playlist = playlist.playlistWithSong(key, song),
        songs = songs.withSong(key, song),
        agreedPlaylist = agreedPlaylist?.withSongKey(key, song),
    )

/** One cache per machine: keyed by the case-folded machine name when known, else by the server URL. */
internal fun machineKey(machineName: String?, serverUrl: String): String =
    machineName?.lowercase()?.let { "pc:$it" } ?: "url:$serverUrl"
