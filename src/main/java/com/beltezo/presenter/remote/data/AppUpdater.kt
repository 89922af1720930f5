package com.beltezo.presenter.remote.data

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Finds and downloads new versions of the app.
 */
class AppUpdater(
  private val client: OkHttpClient,
  // The setting -Dpresenter.update.site=URL names another site, e.g. one on this machine.
  private val site: HttpUrl = (System.getProperty("presenter.update.site") ?: AppUpdate.SITE).toHttpUrl(),
) {

  /**
   * The newest version the web site knows about.
   *
   * @throws IOException if the site can't be reached or answers with an error.
   */
  suspend fun latestVersion(): String? = withContext(Dispatchers.IO) {
    client.newCall(request(AppUpdate.DOWNLOAD_PAGE)).execute().use { response ->
      if (!response.isSuccessful) throw IOException("The website answered ${response.code}")
      AppUpdate.latestVersionOnPage(response.body?.string().orEmpty())
    }
  }

  /**
   * Downloads the latest apk into [destination], reporting how far along it is.
   *
   * The apk is written to a temporary file and only renamed into place once it has
   * all arrived.
   *
   * @param onProgress Called with the fraction downloaded, or once with null if the
   * size is unknown. Runs on the coroutine's thread.
   * @throws IOException if the apk can't be fetched in full.
   */
  suspend fun download(destination: File, onProgress: (Float?) -> Unit) = withContext(Dispatchers.IO) {
    destination.parentFile?.mkdirs()
    destination.delete()

    val partial = File(destination.path + ".part")
    try {
      client.newCall(request(AppUpdate.APK)).execute().use { response ->
        if (!response.isSuccessful) throw IOException("The website answered ${response.code}")
        val body = response.body ?: throw IOException("The website sent nothing")
        val total = body.contentLength().takeIf { it > 0 }
        var arrived = 0L

        onProgress(if (total == null) null else 0f)
        body.byteStream().use { source ->
          partial.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              coroutineContext.ensureActive()
              val read = source.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
              arrived += read
              total?.let { onProgress((arrived.toFloat() / it).coerceAtMost(1f)) }
            }
          }
        }

        // A body that doesn't match the declared length is rejected.
        if (total != null && arrived != total) {
          throw IOException("The download was cut short")
        }
      }

      if (!partial.renameTo(destination)) throw IOException("Couldn't save the download")
    } finally {
      partial.delete()
    }
  }

  private fun request(path: String): Request =
    Request.Builder()
      .url(site.resolve(path)!!)
      .cacheControl(CacheControl.FORCE_NETWORK)
      .build()
}
