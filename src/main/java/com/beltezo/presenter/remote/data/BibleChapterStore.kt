/*
 * Caches Bible chapters as JSON files in app-private storage, one file per machine key, version,
 * book and chapter. Both get and put build the path through file(), so a chapter stored by put is
 * found by get with the same keys, and both do their disk work on the IO dispatcher.
 */
package com.beltezo.presenter.remote.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Per-chapter Bible cache laid out as `<root>/<machine-hash>/<version-hash>/<book-hash>.<chapter>.json`. */
class BibleChapterStore(context: Context) {
    private val root = File(context.filesDir, "bibles")

    suspend fun get(machineKey: String, version: String, book: String, chapter: Int): BibleChapter? = withContext(Dispatchers.IO) {
        val file = file(machineKey, version, book, chapter)
        if (!file.exists()) return@withContext null
        // A corrupt or undecodable file returns null instead of throwing, so callers see it as a
        // cache miss.
        runCatching { apiJson.decodeFromString(BibleChapter.serializer(), file.readText()) }.getOrNull()
    }

    suspend fun put(machineKey: String, chapter: BibleChapter) = withContext(Dispatchers.IO) {
        val file = file(machineKey, chapter.version, chapter.book, chapter.chapter)
        file.parentFile?.mkdirs()
        // Writing to a sibling temp file first keeps the real file from being read half-written;
        // if the rename fails, the old file is deleted and the rename tried once more.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(apiJson.encodeToString(BibleChapter.serializer(), chapter))
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
    }

    private fun file(machineKey: String, version: String, book: String, chapter: Int): File =
        File(root, "${hash(machineKey)}/${hash(version)}/${hash(book)}.$chapter.json")

    private fun hash(text: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
        // Only the first 8 digest bytes are kept, which gives 16 hex characters per path segment.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }
}
