package com.beltezo.presenter.remote.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Typed client for the Presenter HTTP API (`/api/...`).
 *
 * Every method maps to one endpoint. JSON responses decode through the shared [apiJson] instance.
 * A transport/HTTP failure surfaces as [java.io.IOException] / [HttpStatusException]; a decode
 * failure as [kotlinx.serialization.SerializationException] — callers must handle these.
 *
 * Construct with a base URL (`http://host:port`). The companion exposes [normaliseBaseUrl] so the
 * host field tolerates bare `host[:port]` input.
 */
class PresenterApi(
    baseUrl: String,
    private val client: OkHttpClient = sharedClient,
) {
    /**
     * This throws IllegalArgumentException for an invalid URL, so pass user input through
     * normaliseBaseUrl first.
     */
    val baseUrl: HttpUrl = baseUrl.toHttpUrl()

    /** Build `…/api/<endpoint>` with optional query params. */
    private fun apiUrl(endpoint: String, query: HttpUrl.Builder.() -> Unit = {}): HttpUrl =
        baseUrl.newBuilder()
            .addPathSegment("api")
            .addPathSegment(endpoint)
            .apply(query)
            .build()

    /**
     * The function must be inline and reified so that decode knows the target type.
     */
    private suspend inline fun <reified T> get(
        endpoint: String,
        noinline query: HttpUrl.Builder.() -> Unit = {},
    ): T {
        return decode(execute(Request.Builder().url(apiUrl(endpoint, query)).get().build()))
    }

    /** POST with an empty body. */
    private suspend fun post(
        endpoint: String,
        query: HttpUrl.Builder.() -> Unit = {},
    ): String = execute(
        Request.Builder().url(apiUrl(endpoint, query))
            .post(ByteArray(0).toRequestBody())
            .build(),
    )

    private suspend fun execute(
        request: Request,
        client: OkHttpClient = this.client,
    ): String = withContext(Dispatchers.IO) {
        // use closes the response, and its body, on every path, including the throw.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The body is read before the status check, but only the path and status code go into
            // the exception.
            if (!response.isSuccessful) throw HttpStatusException(request.url.encodedPath, response.code)
            text
        }
    }

    /**
     * Decode a Presenter response body. Some values arrive as a JSON string whose content is itself
     * JSON; handle both.
     */
    private inline fun <reified T> decode(body: String): T {
        // An empty body from execute also fails here with a SerializationException.
        val element: JsonElement = apiJson.parseToJsonElement(body)
        // A body that is itself a JSON string is parsed a second time. As a result, a plain string
        // value that isn't JSON fails to decode here with a SerializationException.
        val inner = if (element is JsonPrimitive && element.isString) {
            apiJson.parseToJsonElement(element.content)
        } else {
            element
        }
        return apiJson.decodeFromJsonElement(inner)
    }

    // ── Presentation state ───────────────────────────────────────────────────

    suspend fun getPlaylist(): List<MediaItem> = get("getcurrentplaylist")

    suspend fun getSongs(): List<MediaItem> = get("getsongs")

    suspend fun getVideos(): List<MediaItem> = get("getvideos")

    suspend fun getAudioList(): List<MediaItem> = get("getaudiolist")

    /** Fetch the list for a library tab from its matching endpoint (Songs → getsongs, Media → getvideos). */
    suspend fun getList(tab: LibraryTab): List<MediaItem> = when (tab) {
        LibraryTab.Playlist -> getPlaylist()
        LibraryTab.Songs -> getSongs()
        // The Media tab is served by the videos endpoint.
        LibraryTab.Media -> getVideos()
        LibraryTab.Audio -> getAudioList()
    }

    /** Which tab is on the desktop's screen right now. */
    suspend fun getActiveTab(): ActiveTab = get("getactivetab")

    suspend fun getLiveState(): LiveState = get("getstate")

    suspend fun getActiveDisplays(): DisplayInfo = get("getactivedisplays")

    suspend fun getVolume(): VolumeInfo = get("getvolume")

    suspend fun getZoom(): ZoomInfo = get("getzoom")

    suspend fun getVideoPosition(): VideoPosition = get("getvideopositioninfo")

    // ── Playback transport ───────────────────────────────────────────────────

    /**
     * Play the item [key] from [serverTab], optionally at [index]. The response body is ignored;
     * HTTP errors still surface via [execute].
     */
    suspend fun play(serverTab: String, key: String, index: Int? = null) {
        post("play") {
            addQueryParameter("tab", serverTab)
            addQueryParameter("key", key)
            // When index is null the parameter is left out entirely rather than sent empty.
            index?.let { addQueryParameter("index", it.toString()) }
        }
    }

    /**
     * The raw response text is returned undecoded, as it is by setVolume, setZoom and
     * setVideoPosition.
     */
    suspend fun stop(): String = post("stop")

    // ── Playlist mutation ────────────────────────────────────────────────────

    /** Append an item from [serverTab] to the desktop playlist; returns the updated playlist. */
    suspend fun addToPlaylist(serverTab: String, item: MediaItem): List<MediaItem> =
        decode(
            post("addtoplaylist") {
                addQueryParameter("tab", serverTab)
                addQueryParameter("key", toWireKey(item.identityKey))
            },
        )

    /** Remove the entry at [index] (whose key is [item]); returns the updated playlist. */
    suspend fun removeFromPlaylist(index: Int, item: MediaItem): List<MediaItem> =
        decode(
            post("removefromplaylist") {
                addQueryParameter("index", index.toString())
                addQueryParameter("key", toWireKey(item.identityKey))
            },
        )

    /** Replace the whole playlist with [entries]. */
    suspend fun setPlaylist(entries: List<PlaylistEntry>): SetPlaylistResult {
        // The JSON body carries identityKey as is, without toWireKey. The argument order must
        // match PlaylistUploadEntry's constructor.
        val payload = entries.map {
            PlaylistUploadEntry(
                it.sourceTab,
                it.item.identityKey,
                it.item.mediaTypeId,
            )
        }
        val body = apiJson.encodeToString(ListSerializer(PlaylistUploadEntry.serializer()), payload)
        val request = Request.Builder()
            .url(apiUrl("setplaylist"))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return decode(execute(request))
    }

    // ── Bibles ───────────────────────────────────────────────────────────────

    /** The Bible index. Uses a longer read timeout than the standard one. */
    suspend fun getBibles(): List<BibleIndex> {
        val request = Request.Builder().url(apiUrl("getbibles")).get().build()
        // newBuilder keeps the shared client's connection pool and only raises the read timeout
        // from 10 to 90 seconds.
        val slow = client.newBuilder().readTimeout(90, TimeUnit.SECONDS).build()
        return decode(execute(request, slow))
    }

    suspend fun getBibleChapter(version: String, book: String, chapter: Int): BibleChapter =
        get("getbiblechapter") {
            addQueryParameter("version", version)
            addQueryParameter("book", book)
            addQueryParameter("chapter", chapter.toString())
        }

    // ── Server info ──────────────────────────────────────────────────────────

    suspend fun getServerInfo(): ServerInfo = get("getserverinfo")

    // ── Song mutation ────────────────────────────────────────────────────────

    /** Append songs to the Songs tab. */
    suspend fun addSongs(songs: List<MediaItem>): AddSongsResult {
        val body = apiJson.encodeToString(ListSerializer(SongUpload.serializer()), songs.map(SongUpload::from))
        val request = Request.Builder()
            .url(apiUrl("addsongs"))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return decode(execute(request))
    }

    /**
     * Edit a song. [before] identifies the existing entry (may be null); [song] is the desired
     * value; [force] is sent along with the request.
     */
    suspend fun updateSong(before: MediaItem?, song: MediaItem, force: Boolean = false): SongUpdateResult {
        val request = SongUpdateRequest(
            before = before?.let(SongUpload::from),
            song = SongUpload.from(song),
            force = force,
        )
        val body = apiJson.encodeToString(SongUpdateRequest.serializer(), request)
        val httpRequest = Request.Builder()
            .url(apiUrl("updatesong"))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return decode(execute(httpRequest))
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    suspend fun toggleLoop(): AutoPlayStatus = decode(post("loop"))

    suspend fun setVolume(level: Double): String =
        post("setvolume") { addQueryParameter("level", level.toWire()) }

    suspend fun setZoom(level: Double): String =
        post("setzoom") { addQueryParameter("level", level.toWire()) }

    suspend fun setObsStreaming(on: Boolean): ObsCommandResult =
        decode(post("obsstream") { addQueryParameter("on", on.toString()) })

    suspend fun setObsRecording(on: Boolean): ObsCommandResult =
        decode(post("obsrecord") { addQueryParameter("on", on.toString()) })

    /** Blank or unblank the live screen. */
    suspend fun setBlank(on: Boolean): BlankState =
        decode(post("blank") { addQueryParameter("on", on.toString()) })

    /** Open OBS on the desktop. */
    suspend fun launchObs(): ObsCommandResult =
        decode(post("obslaunch"))

    suspend fun setVideoPosition(seconds: Double): String =
        post("setvideoposition") { addQueryParameter("position", seconds.toWire()) }

    suspend fun setDisplay(displaySet: Int, screen: String): DisplayInfo =
        get("setdisplay") {
            addQueryParameter("tab", screen)
            addQueryParameter("index", displaySet.toString())
        }

    // ── Images & preview ─────────────────────────────────────────────────────

    /**
     * URL for `GET /api/getimage?ImageUri=`. Takes the media item's `ResourceURL` and sends only
     * its file name (the part after the last backslash or slash).
     */
    fun imageUrl(imageSource: String): String {
        // Both Windows and URL separators are stripped, so `C:\Media\a.jpg` and `media/a.jpg` both
        // send `a.jpg`.
        val filename = imageSource.substringAfterLast('\\').substringAfterLast('/')
        return apiUrl("getimage") {
            addQueryParameter("ImageUri", filename)
        }.toString()
    }

    /** Fetch a playlist-item thumbnail by `ResourceURL` ([imageUrl]) and write it to [dest]. Returns
     * false on an unsuccessful response or a missing body; throws [java.io.IOException] on a
     * transport failure instead. */
    suspend fun downloadImage(imageSource: String, dest: File): Boolean =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(imageUrl(imageSource)).get().build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                // Unlike execute, an HTTP error here yields false instead of throwing. dest is
                // only opened once a body is known to exist.
                if (!response.isSuccessful || body == null) return@withContext false
                dest.outputStream().use { body.byteStream().copyTo(it) }
                true
            }
        }

    /** The desktop preview image bytes (`GET /view.jpeg`). */
    suspend fun fetchView(): ByteArray = withContext(Dispatchers.IO) {
        // The current time in `t` makes each URL unique, so no cache returns a stale preview.
        val request = Request.Builder().url(viewUrl(System.currentTimeMillis())).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw HttpStatusException(request.url.encodedPath, response.code)
            }
            // A successful response with no body yields an empty array rather than an error.
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    /** URL for the preview image (JPEG), cache-busted by [stamp]. */
    fun viewUrl(stamp: Long): String =
        baseUrl.newBuilder()
            .addPathSegment("view.jpeg")
            .addQueryParameter("t", stamp.toString())
            .build()
            .toString()

    /**
     * Applied only to keys sent by addToPlaylist and removeFromPlaylist. play and setPlaylist send
     * keys unchanged. For example, `C#+` is sent as `C$*`.
     */
    private fun toWireKey(key: String): String =
        key.replace("+", "*").replace("#", "\$")

    /**
     * Whole numbers are sent without a fractional part: 50.0 is sent as "50" and 0.5 as "0.5".
     * Infinity becomes Long.MAX_VALUE, and NaN stays "NaN".
     */
    private fun Double.toWire(): String =
        if (this == kotlin.math.floor(this)) toLong().toString() else toString()

    companion object {
        /** Port used by [normaliseBaseUrl] when the input names none. */
        const val DEFAULT_PORT = 43434

        /**
         * Normalise user-supplied host text to an `http://host:port/` base URL, or null if it can't
         * be parsed. Accepts `host`, `host:port`, or a full URL; defaults the port to [DEFAULT_PORT].
         */
        fun normaliseBaseUrl(input: String): String? {
            val trimmed = input.trim()
            if (trimmed.isEmpty()) return null
            val withScheme = if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
                trimmed
            } else {
                "http://$trimmed"
            }
            // toHttpUrl throws IllegalArgumentException on text it can't parse; that becomes a
            // null result here.
            val url = runCatching { withScheme.toHttpUrl() }.getOrNull() ?: return null
            val port = if (Regex(":\\d+").containsMatchIn(trimmed)) url.port else DEFAULT_PORT
            // Any path or query the user typed is dropped, so the result always ends at `/`.
            return url.newBuilder().port(port).encodedPath("/").query(null).build().toString()
        }

        /** One client used by default by every [PresenterApi]. Per-request timeouts are layered on
         * via `newBuilder().readTimeout(…).build()`. */
        val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
