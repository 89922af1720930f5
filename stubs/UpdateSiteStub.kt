// Stands in for the app's update website, as read by data/AppUpdater.kt and data/AppUpdate.kt:
// download.html with an id="androidremote" block naming "Android remote <version>", and the apk at
// updates/WP10-Remote.apk. Point the app at it with -Dpresenter.update.site=<baseUrl>.
package com.beltezo.presenter.remote.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateSiteStub {
    private var server: HttpServer? = null

    /** The version the page offers; may be changed while running. */
    @Volatile var version = ""

    /** The file served as the apk; read on each request. */
    @Volatile var apk = File("")

    val baseUrl get() = "http://127.0.0.1:${server?.address?.port ?: -1}/"

    /** Listens on 127.0.0.1:[port] (0 = any free one). */
    fun start(version: String, apkFile: File, port: Int = 0): UpdateSiteStub {
        this.version = version
        apk = apkFile
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                val (code, type, bytes) = when (ex.requestURI.path) {
                    "/download.html" -> Triple(200, "text/html; charset=utf-8", page().toByteArray())
                    "/updates/WP10-Remote.apk" -> if (apk.isFile) Triple(200, "application/vnd.android.package-archive", apk.readBytes())
                        else Triple(404, "text/plain", "No apk".toByteArray())
                    else -> Triple(404, "text/plain", "Not found".toByteArray())
                }
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
                ex.responseBody.use { if (ex.requestMethod != "HEAD") it.write(bytes) }
            }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private fun page() = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Downloads</title></head><body>
<h1>Downloads</h1>
<section id="androidremote">
<h2>Android remote $version</h2>
<p><a href="updates/WP10-Remote.apk">Download the apk</a> (${apk.takeIf { it.isFile }?.length() ?: 0} bytes)</p>
</section>
</body></html>
"""
}
