package com.beltezo.presenter.remote.data

/**
 * Phone↔PC library reconciliation decisions. PURE — no Android framework —
 * so the whole sync contract is unit-testable off-device.
 *
 * On connect the phone's ordered playlist is diffed against the PC's library
 * by identity key.
 */
object LibrarySync {

    /**
     * One pending change between the phone's ordered playlist and the PC's
     * library, described as counts of added and removed entries.
     */
    data class Difference(val added: Int, val removed: Int) {
        /** True when only the order disagrees — no adds, no removes. */
        val reordered: Boolean get() = added == 0 && removed == 0
    }

    /** The playlist as an ordered list of identity keys. */
    fun keys(playlist: List<PlaylistEntry>): List<String> =
        playlist.map { it.item.identityKey }

    /**
     * Has the phone's playlist diverged from what it last agreed to sync?
     * `agreed` is the key order of the last synced state (null = none).
     */
    fun hasUnsyncedChanges(playlist: List<PlaylistEntry>, agreed: List<String>?): Boolean =
        keys(playlist) != (agreed ?: emptyList<String>())

    /**
     * Difference on connect, or null when silent.
     *
     *  - Lists agree → null.
     *  - Phone's playlist still matches `agreed` → null.
     *  - Otherwise → multiset counts of keys only on the phone (added) and
     *    only on the PC (removed), so a duplicated key can't hide a change.
     */
    fun compareOnConnect(
        phone: List<PlaylistEntry>,
        agreed: List<String>?,
        server: List<MediaItem>,
    ): Difference? {
        val mine = keys(phone)
        val theirs = server.map { it.identityKey }
        // Same keys in the same order means nothing to report, whatever `agreed` holds.
        if (mine == theirs) return null
        // A phone unchanged since the last sync stays silent even if the PC differs; with `agreed`
        // null, only an empty playlist does.
        if (!hasUnsyncedChanges(phone, agreed)) return null
        // Same keys in another order, e.g. [a, b] vs [b, a], gives Difference(0, 0), which reads
        // as reordered.
        return Difference(
            added = multisetMinus(mine, theirs).size,
            removed = multisetMinus(theirs, mine).size,
        )
    }

    /** Occurrences in `a` not matched by occurrences in `b` (multiset diff). */
    fun multisetMinus(a: List<String>, b: List<String>): List<String> {
        // Each occurrence in `b` cancels one in `a`: a = [x, x, y], b = [x] gives [x, y].
        val counts = b.groupingBy { it }.eachCount().toMutableMap()
        return a.filter { key ->
            val n = counts[key] ?: 0
            if (n > 0) { counts[key] = n - 1; false } else true
        }
    }

    /**
     * The ordered playlist's songs the PC doesn't have, deduped by song key.
     * Where the local catalog holds a song with the same key, its item is
     * used instead of the playlist's.
     *
     * `serverSongKeys` = null (PC's catalog not readable) means we can't tell
     * what's missing, so send nothing.
     */
    fun songsToSend(
        playlist: List<PlaylistEntry>,
        deviceSongs: List<MediaItem>,
        serverSongKeys: Set<String>?,
    ): List<MediaItem> {
        if (serverSongKeys == null) return emptyList()
        // With duplicate keys in the catalog, the last item wins.
        val byKey = deviceSongs.associateBy { songKey(it) }
        val seen = HashSet<String>()
        return playlist.map { it.item }
            .filter {
                // Short-circuit order matters: a key is marked seen only after passing the type
                // and server checks, so the first qualifying entry is kept.
                it.mediaType == MediaType.Song &&
                    songKey(it) !in serverSongKeys &&
                    seen.add(songKey(it))
            }
            .map { byKey[songKey(it)] ?: it } // prefer the local catalog's item
    }

    /**
     * The PC's songs followed by the device songs the PC doesn't hold.
     * Returns the merged list plus the set of song keys the PC holds.
     */
    fun mergeSongs(
        serverSongs: List<MediaItem>,
        deviceSongs: List<MediaItem>,
    ): Pair<List<MediaItem>, Set<String>> {
        val known = serverSongs.mapTo(HashSet(), ::songKey)
        // Server order comes first; duplicate device songs missing from the PC are all kept.
        val added = deviceSongs.filter { songKey(it) !in known }
        return (serverSongs + added) to known
    }

    /** How many of the PC's songs are not yet in the device catalog. */
    fun songsReceived(serverSongs: List<MediaItem>, deviceSongs: List<MediaItem>): Int {
        // A key repeated on the PC counts once per occurrence.
        val known = deviceSongs.mapTo(HashSet(), ::songKey)
        return serverSongs.count { songKey(it) !in known }
    }
}
