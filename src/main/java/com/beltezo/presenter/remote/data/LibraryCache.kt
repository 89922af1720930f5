package com.beltezo.presenter.remote.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Pure cache transformations. Keys may differ in case, so every comparison
 * folds case; the incoming song's own key always survives.
 */
internal fun MediaItem.songKey(): String = identityKey.lowercase()

@JvmName("songKeyOf")
internal fun songKey(item: MediaItem): String = item.songKey()

/**
 * Replaces the first entry matched by case-folded [key] with [song], drops other
 * matches and entries with the song's own key, else appends.
 */
internal fun List<MediaItem>.withSong(key: String, song: MediaItem?): List<MediaItem> {
    val incoming = song?.songKey()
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
    // With no match the song is added at the end; a null song only removes.
    return if (replaced || song == null) result else result + song
}

/**
 * Replaces every matching Song entry, so repeats in the playlist all change.
 */
internal fun List<PlaylistEntry>.playlistWithSong(key: String, song: MediaItem?): List<PlaylistEntry> =
    mapNotNull { entry ->
        if (entry.item.mediaType == MediaType.Song && entry.item.songKey() == key) {
            song?.let { entry.copy(item = it) }
        } else {
            entry
        }
    }

/** Swaps the agreed-order key naming [key] (case-folded) for the incoming identity key. */
internal fun List<String>.withSongKey(key: String, song: MediaItem?): List<String> =
    mapNotNull { if (it.lowercase() == key) song?.identityKey else it }

/**
 * A null agreed order stays null.
 */
internal fun LibrarySnapshot.withSong(key: String, song: MediaItem?): LibrarySnapshot =
    copy(
        playlist = playlist.playlistWithSong(key, song),
        songs = songs.withSong(key, song),
        agreedPlaylist = agreedPlaylist?.withSongKey(key, song),
    )

/** One cache per machine: keyed by the case-folded machine name when known, else by the server URL. */
internal fun machineKey(machineName: String?, serverUrl: String?): String =
    machineName?.lowercase()?.let { "pc:$it" } ?: "url:$serverUrl"

/**
 * The on-disk library cache. Instances for the same file share a
 * mutex and an in-memory copy, keyed by absolute path.
 */
class LibraryCache(
    private val file: File,
    private val sharePlaylists: () -> Boolean,
    private val onSummaries: (List<CacheSummary>) -> Unit,
) {
    constructor(context: Context, settings: Settings = Settings(context)) : this(
        file = File(context.filesDir, "library.json"),
        sharePlaylists = { settings.sharePlaylists },
        onSummaries = { settings.cacheSummaries = it },
    )

    /**
     * The per-path state lives in a plain map guarded by synchronized(files), because instances
     * may be built on any thread. Entries are never removed, so every instance for one path shares
     * this mutex and this in-memory copy for the life of the process.
     */
    private val state = synchronized(files) { files.getOrPut(file.absolutePath) { FileState() } }

    /** The current snapshot (or the one for [key]). */
    suspend fun load(key: String? = null): LibrarySnapshot? = state.mutex.withLock {
        val stored = read()
        (stored.machines[key ?: stored.current] ?: return@withLock null).let { machine ->
            return@withLock machine.toSnapshot(stored)
        }
    }

    /** The snapshot cached for exactly this url + machine, falling
     *  back to a machine-less entry of the same server. */
    suspend fun loadFor(url: String?, machine: String?): LibrarySnapshot? =
        state.mutex.withLock {
            val stored = read()
            // The exact key is tried first. Otherwise the first machine-less entry with the same
            // url, in map order, is used.
            val match = stored.machines[machineKey(machine, url)]
                ?: stored.machines.values.firstOrNull { cached ->
                    cached.machineName == null && cached.serverUrl == url
                }
            match?.toSnapshot(stored)
        }

    suspend fun songs(): List<MediaItem> = state.mutex.withLock { read().songs }

    /** The playlist all machines share; empty when sharing is off. */
    suspend fun sharedPlaylist(): List<PlaylistEntry> = state.mutex.withLock {
        if (!sharePlaylists()) return@withLock emptyList()
        read().sharedPlaylist()
    }

    suspend fun save(snapshot: LibrarySnapshot) = state.mutex.withLock {
        val stored = read()
        val key = snapshot.key
        // The song library accumulates across every machine: fetching
        // one machine must not evict another machine's songs.
        val seen = buildSet {
            stored.songs.forEach { add(songKey(it)) }
            // Renamed-away keys stay claimed: re-downloading the old
            // name later must not resurrect a duplicate.
            stored.songEdits.forEach { addAll(it.renamedFrom) }
        }.toMutableSet()
        // seen.add returns false for a key already present, so this filter keeps only new songs
        // and also drops duplicates within the snapshot. A stored song wins over an incoming song
        // with the same key.
        val songs = stored.songs + snapshot.songs.filter { seen.add(songKey(it)) }

        // Merge by key so other machines' cached views survive. When
        // the snapshot names a machine, machine-less entries of the
        // same server are dropped and their pending sends fold into
        // the current key.
        val adoptionSource = snapshot.serverUrl
        val machines = buildMap {
            stored.machines.forEach { (oldKey, machine) ->
                if (
                    oldKey == key
                    || snapshot.machineName == null
                    || machine.machineName != null
                    || machine.serverUrl != adoptionSource
                ) put(oldKey, machine)
            }
        }
        // These are exactly the machine-less entries of the same server that the map above
        // dropped.
        val folded = stored.machines.keys - machines.keys
        // Sends aimed at a dropped key are retargeted to the current key. distinctBy keeps the
        // first send per machine in list order, so only one baseline survives for the current key.
        val songEdits = if (folded.isEmpty()) stored.songEdits else stored.songEdits
            .map { edit ->
                edit.copy(sends = edit.sends
                    .map { if (it.machine in folded) it.copy(machine = key) else it }
                    .distinctBy { it.machine })
            }
        val cached = MachineLibrary(
            serverUrl = snapshot.serverUrl,
            serverName = snapshot.serverName,
            machineName = snapshot.machineName,
            updatedAt = snapshot.updatedAt,
            playlist = snapshot.playlist,
            media = snapshot.media,
            audio = snapshot.audio,
            agreedPlaylist = snapshot.agreedPlaylist,
            serverSongKeys = snapshot.serverSongKeys,
            bibles = snapshot.bibles,
        )
        // The stored shared playlist is replaced by the playlist of whichever snapshot was saved
        // last.
        write(stored.copy(
            songs = songs,
            playlist = snapshot.playlist,
            current = key,
            machines = machines + (key to cached),
            songEdits = songEdits,
        ))
    }

    // MARK: song edits

    suspend fun saveSong(original: MediaItem?, edited: MediaItem, alsoFor: String? = null) =
        state.mutex.withLock {
            val read = read()
            val key = original?.let(::songKey)
            val edit = key?.let { k -> read.songEdits.firstOrNull { it.name.lowercase() == k } }
            // Mark every cached machine plus [alsoFor]; sends that are
            // already pending keep their baseline.
            val machines = (read.machines.keys + listOfNotNull(alsoFor))
            // A machine that already has a pending send keeps it untouched. Any other machine gets
            // a new send with original as its baseline. Sends for machines that are neither cached
            // nor alsoFor are dropped.
            val sends = machines.map { machine ->
                edit?.sends?.firstOrNull { it.machine == machine }
                    ?: PendingSend(machine, original)
            }
            val updatedEdit = SongEdit(edited.name, edit?.id ?: read.nextEditId, sends)
            val others = read.songEdits
                .filter { it !== edit && it.name.lowercase() != songKey(edited) }
            // With no machines and no alsoFor, the edit is not stored, yet nextEditId still
            // advances.
            val songEdits = others + listOfNotNull(updatedEdit.takeIf { it.sends.isNotEmpty() })
            // When original is null, the song is stored under its own key.
            val renameKey = (original?.let(::songKey)) ?: songKey(edited)
            val updated = read.replacingSong(renameKey, edited).copy(
                songEdits = songEdits,
                nextEditId = if (edit == null) read.nextEditId + 1 else read.nextEditId,
            )
            write(updated)
        }

    /** Edits still pending for [machine], each with its baseline and
     *  the song's current text. */
    suspend fun pendingSongEdits(machine: String?): List<SongToSend> = state.mutex.withLock {
        val read = read()
        val songs = read.songs.associateBy(::songKey)
        read.songEdits.mapNotNull { edit ->
            val send = edit.sends.firstOrNull { it.machine == machine } ?: return@mapNotNull null
            SongToSend(
                editId = edit.id,
                before = send.before,
                song = songs[edit.name.lowercase()] ?: return@mapNotNull null,
            )
        }
    }

    /** Whether any song edit is still pending for any machine. */
    suspend fun hasPendingSongEdits(): Boolean =
        state.mutex.withLock { read().songEdits.isNotEmpty() }

    /** [machine] received [sent] for the edit [editId]: if that is the
     *  current text, its send is done; otherwise its baseline moves to
     *  what it received. Edits with no sends left are dropped. */
    suspend fun songEditSent(machine: String?, editId: Long, sent: MediaItem?) =
        state.mutex.withLock {
            val read = read()
            val songEdits = read.songEdits.mapNotNull { edit ->
                if (edit.id != editId) return@mapNotNull edit
                val source = read.songs.firstOrNull {
                    songKey(it) == edit.name.lowercase()
                }
                // If the catalog no longer has the song and sent is null, the send counts as done.
                val sends = if (source == sent) {
                    edit.sends.filter { it.machine != machine }
                } else {
                    edit.sends.map { if (it.machine == machine) it.copy(before = sent) else it }
                }
                edit.copy(sends = sends).takeIf { sends.isNotEmpty() }
            }
            // List equality skips the disk write and the summary callback when nothing changed.
            if (songEdits != read.songEdits) write(read.copy(songEdits = songEdits))
        }

    /** Keep the PC's version: drop the edit and restore [pcSong]. */
    suspend fun keepPcSong(editId: Long, pcSong: MediaItem?) = state.mutex.withLock {
        val read = read()
        // An unknown edit id leaves the cache untouched.
        val edit = read.songEdits.firstOrNull { it.id == editId } ?: return@withLock
        val key = edit.name.lowercase()
        val updated = read.replacingSong(key, pcSong).copy(
            songEdits = read.songEdits - edit)
        write(updated)
    }

    /** Renames (or, for a null [song], removes) the song under [key]
     *  across the catalog, the shared playlist and every machine's
     *  playlist and agreed playlist. */
    private fun StoredLibrary.replacingSong(key: String, song: MediaItem?): StoredLibrary =
        copy(
            songs = songs.withSong(key, song),
            playlist = playlist?.playlistWithSong(key, song),
            machines = machines.mapValues { (_, machine) ->
                machine.copy(
                    playlist = machine.playlist.playlistWithSong(key, song),
                    agreedPlaylist = machine.agreedPlaylist?.withSongKey(key, song),
                )
            },
        )

    private suspend fun read(): StoredLibrary {
        // The cache is filled and replaced only while the mutex is held.
        state.cached?.let { return it }
        val stored = withContext(Dispatchers.IO) {
            if (!file.exists()) return@withContext StoredLibrary()
            runCatching {
                // The cast throws for a non-object root, and runCatching turns that into a fresh
                // cache.
                val root = apiJson.parseToJsonElement(file.readText()) as JsonObject
                // An unreadable or malformed file reads as a fresh cache.
                if ("machines" in root) {
                    apiJson.decodeFromJsonElement(StoredLibrary.serializer(), root)
                } else {
                    // Legacy single-slot cache: adopt it as one machine.
                    apiJson.decodeFromJsonElement(LibrarySnapshot.serializer(), root)
                        .fromSingleSlot()
                }
            }.getOrDefault(StoredLibrary())
        }
        // Entries are upgraded only when loaded from disk. The result is cached, so this runs at
        // most once per path per process.
        return stored.copy(
            machines = stored.machines.mapValues { (_, machine) -> machine.upgraded() },
        ).also { state.cached = it }
    }

    private suspend fun write(updated: StoredLibrary) {
        // The in-memory copy is updated before the disk write. If the write throws, memory still
        // holds the new state.
        state.cached = updated
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            // Write to a temporary file first, then move it into place.
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(apiJson.encodeToString(
                StoredLibrary.serializer(), updated))
            // If the move onto an existing file fails, the target is deleted and the move is tried
            // once more.
            if (!temp.renameTo(file)) {
                file.delete()
                temp.renameTo(file)
            }
        }
        // Summaries are published after every write, newest first.
        onSummaries(updated.machines.map { (key, machine) ->
            CacheSummary(
                key, machine.serverUrl, machine.serverName, machine.machineName,
                machine.updatedAt,
                LibrarySync.hasUnsyncedChanges(
                    machine.playlistIn(updated), machine.agreedPlaylist),
            )
        }.sortedByDescending { it.updatedAt })
    }

    /**
     * When no shared playlist is stored, for example after adopting a legacy slot, the current
     * machine's playlist stands in.
     */
    private fun StoredLibrary.sharedPlaylist(): List<PlaylistEntry> =
        playlist ?: machines[current]?.playlist ?: emptyList()

    /**
     * The sharing flag is read on each call, so a setting change applies on the next read without
     * reloading.
     */
    private fun MachineLibrary.playlistIn(stored: StoredLibrary): List<PlaylistEntry> =
        if (sharePlaylists()) stored.sharedPlaylist() else playlist

    private fun MachineLibrary.toSnapshot(stored: StoredLibrary) = LibrarySnapshot(
        serverUrl = serverUrl,
        serverName = serverName,
        machineName = machineName,
        updatedAt = updatedAt,
        playlist = playlistIn(stored),
        songs = stored.songs,
        media = media,
        audio = audio,
        agreedPlaylist = agreedPlaylist,
        serverSongKeys = serverSongKeys,
        bibles = bibles,
    )

    /** A legacy single-slot cache becomes one machine entry, keeping
     *  its offline-change flag. */
    private fun LibrarySnapshot.fromSingleSlot(): StoredLibrary {
        // A legacy cache has no server key list, so every cached song is treated as known to the
        // server.
        val cachedSongs = songs.mapTo(mutableSetOf(), ::songKey)
        return StoredLibrary(
            songs = songs,
            playlist = null,
            current = key,
            machines = mapOf(key to MachineLibrary(
                serverUrl = serverUrl,
                serverName = serverName,
                machineName = machineName,
                updatedAt = updatedAt,
                playlist = playlist,
                media = media,
                audio = audio,
                agreedPlaylist = agreedPlaylist,
                serverSongKeys = cachedSongs,
                legacyChangedOffline = legacyChangedOffline,
            )),
        )
    }

    private class FileState {
        var cached: StoredLibrary? = null
        val mutex = Mutex()
    }

    private companion object {
        val files = mutableMapOf<String, FileState>()
    }
}
