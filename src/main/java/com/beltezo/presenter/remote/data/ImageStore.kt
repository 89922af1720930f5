package com.beltezo.presenter.remote.data

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * On-disk image cache under the app's files directory.
 *
 * An image is downloaded once and served from flash afterwards. Keys are
 * sanitised to a flat filename (the part after the last slash or backslash),
 * so a key's slashes never become subdirectories.
 */
class ImageStore(context: Context) {

    private val dir = File(context.filesDir, "images").also { it.mkdirs() }
    private val locks = ConcurrentHashMap<String, Mutex>()

    /** Cached file, if it is already on flash. */
    fun cached(source: String): File? {
        val file = fileFor(source) ?: return null
        // A zero-length file counts as absent, so an empty leftover is fetched again.
        return file.takeIf { it.isFile && it.length() > 0L }
    }

    /**
     * The cached file, downloading it first when absent; null when it can't be
     * produced (unusable key, no API, download failure).
     */
    suspend fun get(source: String, api: PresenterApi?): File? {
        cached(source)?.let { return it }
        val file = fileFor(source) ?: return null
        val safeApi = api ?: return null
        // Keyed by the sanitised name, so keys that map to the same file (for example "a/b.png"
        // and "c\b.png") share one lock and one download.
        val lock = locks.getOrPut(file.name) { Mutex() }
        lock.withLock {
            // Another caller may have downloaded it while we waited.
            cached(source)?.let { return it }
            return download(safeApi, source, file)
        }
    }

    /**
     * Warm the cache for a list of keys.
     * Sequential, best-effort: blank keys and failures are skipped.
     */
    suspend fun prefetch(api: PresenterApi, sources: Collection<String>) {
        // Duplicates are exact strings; keys that sanitise to one file are served from the cache
        // after the first.
        for (source in sources.filter { it.isNotBlank() }.distinct()) {
            runCatching { get(source, api) }
        }
    }

    private suspend fun download(api: PresenterApi, source: String, file: File): File? =
        withContext(Dispatchers.IO) {
            // Downloading beside the target and then renaming means cached() never sees a
            // half-written file.
            val part = File(dir, "${file.name}.part")
            try {
                val ok = api.downloadImage(source, part)
                // An empty download or a failed rename counts as failure; the target is only ever
                // produced by the rename.
                if (ok && part.length() > 0L && part.renameTo(file)) file else null
            } catch (e: Exception) {
                null
            } finally {
                // The .part file is never kept, whatever the outcome.
                part.delete()
            }
        }

    private fun fileFor(source: String): File? {
        // For example "img\a b.png" becomes "a_b.png"; slashes cannot survive the replacement.
        val name = source.substringAfterLast('\\').substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        // "." or ".." would be no filename at all — refuse it outright.
        return name.takeIf { it.isNotBlank() && !it.startsWith(".") }?.let { File(dir, it) }
    }

}
