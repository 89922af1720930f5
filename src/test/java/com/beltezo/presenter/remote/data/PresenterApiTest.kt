package com.beltezo.presenter.remote.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric only because the HttpStatusException crosses withContext: with assertions on
// (as Surefire runs), coroutine stack-trace recovery then loads android.os.Build from the plain
// class path, where its static init fails and breaks every later Robolectric test in the JVM.
@RunWith(RobolectricTestRunner::class)
class PresenterApiTest {
    private val queries = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            queries += ex.requestURI.query
            val (status, body) = when (ex.requestURI.path) {
                // A JSON list delivered as a JSON string holding that list.
                "/api/addtoplaylist" -> 200 to "\"[{\\\"Name\\\":\\\"A\\\"}]\""
                "/api/getsongs" -> 500 to "boom"
                else -> 200 to ""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = PresenterApi(
        "http://127.0.0.1:${server.address.port}/",
        OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build(),
    )
    private val passage = MediaItem(name = "Ps 1", key = "K+1#", mediaTypeId = MediaType.BiblePassage.id)

    @After fun stop() = server.stop(0)

    @Test fun keysGoOnTheWireAsStarAndDollar() = runBlocking {
        assertEquals(listOf(MediaItem(name = "A")), api.addToPlaylist("BiblesTab", passage))
        api.play("BiblesTab", passage.remoteKey)
        assertEquals(listOf("tab=BiblesTab&key=K*1$", "tab=BiblesTab&key=K*1$"), queries)
    }

    @Test fun httpErrorSurfacesAsHttpStatusException() = runBlocking {
        try {
            api.getSongs()
            fail("no exception")
        } catch (e: HttpStatusException) {
            assertEquals("/api/getsongs" to 500, e.path to e.code)
        }
    }
}
