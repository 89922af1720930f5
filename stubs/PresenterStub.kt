// Stands in for the desktop presenter program: its HTTP API (/api/..., /view.jpeg) as called by
// data/PresenterApi.kt, and its UDP discovery responder as probed by data/Discovery.kt. Every answer
// is computed from the state below, which starts from a library file (stubs/library.json).
package com.beltezo.presenter.remote.stubs

import com.beltezo.presenter.remote.data.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.*

class PresenterStub(libraryFile: File = File("stubs/library.json")) {
    @Serializable private class Book(val name: String, val osis: String, val chapters: List<List<String>>)
    @Serializable private class Bible(val name: String, val books: List<Book>)
    @Serializable private class Library(
        val name: String = "Presenter", val machine: String = "", val delay: String = "5",
        val screens: List<String> = emptyList(), val display1: String? = null, val display2: String? = null,
        val songs: List<MediaItem> = emptyList(), val media: List<MediaItem> = emptyList(),
        val audio: List<MediaItem> = emptyList(), val durations: Map<String, Double> = emptyMap(),
        val bibles: List<Bible> = emptyList(),
    )
    private class Fail(val code: Int, message: String) : Exception(message)

    private val lib = apiJson.decodeFromString(Library.serializer(), libraryFile.readText())
    private val out = Json(apiJson) { encodeDefaults = true }
    private fun keyed(l: List<MediaItem>) = l.map { it.copy(key = it.key.ifEmpty { it.name }) }
    private val songList = keyed(lib.songs).map(::arranged).toMutableList()
    private val media = keyed(lib.media)
    private val audio = keyed(lib.audio)
    private val playlistItems = mutableListOf<MediaItem>()

    // State, readable by tests.
    val name get() = lib.name
    val machine get() = lib.machine
    val songs: List<MediaItem> get() = synchronized(this) { songList.toList() }
    val playlist: List<MediaItem> get() = synchronized(this) { playlistItems.toList() }
    var playlistVersion = 1; private set
    var live: MediaItem? = null; private set
    var liveTab = ""; private set
    var selectedIndex = -1; private set
    var auto = false; private set
    var blanked = false; private set
    var volume = 50.0; private set
    var zoom = 1.0; private set
    var display1 = lib.display1; private set
    var display2 = lib.display2; private set
    var obsConnected = false; private set
    var streamingSince: Long? = null; private set
    var recordingSince: Long? = null; private set
    private var positionBase = 0.0
    private var positionSince = 0L

    private var http: HttpServer? = null
    private var udp: DatagramSocket? = null
    val port get() = http?.address?.port ?: -1
    val udpPort get() = udp?.localPort ?: -1
    val baseUrl get() = "http://127.0.0.1:$port/"

    /** Listens on 127.0.0.1 only: HTTP on [port] (0 = any free one), discovery on [udpPort] (-1 = none). */
    fun start(port: Int = PresenterApi.DEFAULT_PORT, udpPort: Int = Discovery.DISCOVERY_PORT): PresenterStub {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "presenter-stub").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
        if (udpPort >= 0) {
            val socket = DatagramSocket(InetSocketAddress("127.0.0.1", udpPort)).also { udp = it }
            Thread({ answerProbes(socket) }, "presenter-stub-udp").apply { isDaemon = true }.start()
        }
        return this
    }

    fun stop() {
        udp?.close(); udp = null
        http?.stop(0); http = null
    }

    // ── Discovery ────────────────────────────────────────────────────────────

    private fun answerProbes(socket: DatagramSocket) {
        val buf = ByteArray(2048)
        while (!socket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { socket.receive(p) }.onFailure { return }
            val text = String(p.data, p.offset, p.length, Charsets.UTF_8).trim()
            if (text != "Get Worship Presenter web endpoint" || !p.address.isLoopbackAddress) continue
            val reply = out.encodeToString(Announcement.serializer(),
                Announcement("announce", lib.name, lib.machine, baseUrl, port)).toByteArray()
            runCatching { socket.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
        }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, type, bytes) = try {
            synchronized(this) { route(ex.requestMethod, ex.requestURI.path, q, body) }
        } catch (e: Fail) {
            Triple(e.code, "text/plain", (e.message ?: "").toByteArray())
        } catch (e: Exception) {
            Triple(400, "text/plain", (e.message ?: e.javaClass.simpleName).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val posts = setOf("play", "stop", "blank", "loop", "setvolume", "setzoom", "setvideoposition",
        "obsstream", "obsrecord", "obslaunch", "addtoplaylist", "removefromplaylist", "setplaylist", "addsongs", "updatesong")

    private fun route(method: String, path: String, q: Map<String, String>, body: String): Triple<Int, String, ByteArray> {
        if (path == "/view.jpeg") return Triple(200, "image/jpeg", view())
        val name = path.removePrefix("/api/").takeIf { path.startsWith("/api/") } ?: throw Fail(404, "No $path")
        if (method != (if (name in posts) "POST" else "GET")) throw Fail(405, "$method not allowed for $name")
        fun p(n: String) = q[n] ?: throw Fail(400, "Missing $n")
        fun num(n: String) = p(n).toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw Fail(400, "Bad $n")
        fun int(n: String) = p(n).toIntOrNull() ?: throw Fail(400, "Bad $n")
        fun on() = p("on").lowercase().toBooleanStrictOrNull() ?: throw Fail(400, "Bad on")
        fun <T> body(s: KSerializer<T>) = apiJson.decodeFromString(s, body)
        val list = ListSerializer(MediaItem.serializer())
        val json: JsonElement = when (name) {
            "getsongs" -> enc(list, songList)
            "getvideos" -> enc(list, media)
            "getaudiolist" -> enc(list, audio)
            "getcurrentplaylist" -> enc(list, playlistItems)
            "getactivetab" -> enc(ActiveTab.serializer(), ActiveTab(label(liveTab), live, autoText(), selectedIndex, lib.delay))
            "getstate" -> state()
            "getactivedisplays" -> displays()
            "getvolume" -> enc(VolumeInfo.serializer(), VolumeInfo(volume))
            "getzoom" -> enc(ZoomInfo.serializer(), ZoomInfo(zoom))
            "getvideopositioninfo" -> enc(VideoPosition.serializer(), VideoPosition(duration(), position()))
            "getserverinfo" -> enc(ServerInfo.serializer(), ServerInfo(lib.machine, lib.name))
            "play" -> {
                val item = find(p("tab"), p("key")) ?: throw Fail(404, "No ${p("key")} in ${p("tab")}")
                val index = q["index"]?.let { int("index") } ?: 0
                if (index !in 0..maxOf(0, item.items.lastIndex)) throw Fail(400, "No slide $index")
                live = item; liveTab = p("tab"); selectedIndex = index
                positionBase = 0.0; positionSince = System.currentTimeMillis()
                state()
            }
            "stop" -> { live = null; liveTab = ""; selectedIndex = -1; blanked = false; state() }
            "blank" -> { blanked = on() && live != null; enc(BlankState.serializer(), BlankState(blanked, live != null)) }
            "loop" -> { auto = !auto; enc(AutoPlayStatus.serializer(), AutoPlayStatus(autoText(), lib.delay)) }
            "setvolume" -> { volume = num("level").coerceIn(0.0, 100.0); enc(VolumeInfo.serializer(), VolumeInfo(volume)) }
            "setzoom" -> { zoom = num("level").coerceIn(1.0, 3.0); enc(ZoomInfo.serializer(), ZoomInfo(zoom)) }
            "setvideoposition" -> {
                if (duration() <= 0.0) throw Fail(409, "Nothing with a duration is playing")
                positionBase = num("position").coerceIn(0.0, duration()); positionSince = System.currentTimeMillis()
                enc(VideoPosition.serializer(), VideoPosition(duration(), position()))
            }
            "setdisplay" -> {
                val screen = p("tab").takeUnless { it.isBlank() || it.equals("None", true) }
                if (screen != null && screen !in lib.screens) throw Fail(404, "No screen $screen")
                when (int("index")) { 1 -> display1 = screen; 2 -> display2 = screen; else -> throw Fail(400, "No display set ${p("index")}") }
                displays()
            }
            "obslaunch" -> { obsConnected = true; obsResult(null) }
            "obsstream", "obsrecord" -> {
                val on = on()
                if (!obsConnected) obsResult("OBS is not running")
                else {
                    val since = if (on) System.currentTimeMillis() else null
                    if (name == "obsstream") streamingSince = streamingSince.takeIf { on } ?: since
                    else recordingSince = recordingSince.takeIf { on } ?: since
                    obsResult(null)
                }
            }
            "addtoplaylist" -> {
                playlistItems += find(p("tab"), p("key")) ?: throw Fail(404, "No ${p("key")} in ${p("tab")}")
                playlistVersion++; enc(list, playlistItems)
            }
            "removefromplaylist" -> {
                val index = int("index").takeIf { playlistItems.getOrNull(it)?.matches(p("key")) == true }
                    ?: playlistItems.indexOfFirst { it.matches(p("key")) }.takeIf { it >= 0 }
                    ?: throw Fail(404, "${p("key")} is not in the playlist")
                playlistItems.removeAt(index); playlistVersion++; enc(list, playlistItems)
            }
            "setplaylist" -> {
                val old = playlistItems.toList()
                val entries = body(ListSerializer(PlaylistUploadEntry.serializer()))
                val found = entries.map { it to runCatching { find(it.tab, it.key, it.type, old) }.getOrNull() }
                playlistItems.clear(); playlistItems += found.mapNotNull { it.second }; playlistVersion++
                enc(SetPlaylistResult.serializer(), SetPlaylistResult(playlistItems, found.filter { it.second == null }.map { it.first.key }))
            }
            "addsongs" -> {
                val (added, skipped) = body(ListSerializer(SongUpload.serializer()))
                    .partition { u -> u.name.isNotBlank() && songList.none { it.name.equals(u.name, true) } }
                added.forEach { songList += song(it) }
                enc(AddSongsResult.serializer(), AddSongsResult(added.map { it.name }, skipped.map { it.name }))
            }
            "updatesong" -> enc(SongUpdateResult.serializer(), updateSong(body(SongUpdateRequest.serializer())))
            "getbibles" -> enc(ListSerializer(BibleIndex.serializer()), lib.bibles.map { b ->
                BibleIndex(b.name, b.books.map { BibleBook(it.name, it.osis, it.chapters.map { c -> c.size }) }) })
            "getbiblechapter" -> {
                val c = int("chapter")
                val verses = bibleBook(p("version"), p("book"))?.chapters?.getOrNull(c - 1)
                    ?: throw Fail(404, "No ${p("book")} $c in ${p("version")}")
                enc(BibleChapter.serializer(), BibleChapter(p("version"), p("book"), c, verses.mapIndexed { i, t -> BibleVerse(i + 1, t) }))
            }
            "getimage" -> {
                val image = fileName(p("ImageUri"))
                if (image !in imageNames()) throw Fail(404, "No image $image")
                val jpeg = image.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }
                return Triple(200, if (jpeg) "image/jpeg" else "image/png", picture(colourOf(image), image, if (jpeg) "jpg" else "png"))
            }
            else -> throw Fail(404, "No endpoint $name")
        }
        return Triple(200, "application/json", json.toString().toByteArray())
    }

    private fun <T> enc(s: KSerializer<T>, v: T) = out.encodeToJsonElement(s, v)
    private fun autoText() = if (auto) "True" else "False"
    private fun label(tab: String) = LibraryTab.entries.firstOrNull { it.serverTab.equals(tab, true) }?.label
        ?: if (tab.equals("BiblesTab", true)) "Bible" else tab

    private fun state(): JsonElement {
        val s = LiveState(live?.identityKey ?: "", live?.name ?: "", live?.mediaTypeId ?: -1, selectedIndex,
            autoText(), lib.delay, playlistVersion, null, blanked, live != null, !blanked)
        return JsonObject(enc(LiveState.serializer(), s).jsonObject + ("obs" to obs()))
    }

    private fun displays() = enc(DisplayInfo.serializer(), DisplayInfo(lib.screens.size, display1, display2, lib.screens))

    // ObsState is built as JSON here: constructing it reads Android's SystemClock.
    private fun obs(): JsonObject {
        val now = System.currentTimeMillis()
        return buildJsonObject {
            put("connected", obsConnected)
            put("status", when { !obsConnected -> "Not running"; streamingSince != null -> "Streaming"; recordingSince != null -> "Recording"; else -> "Connected" })
            put("streaming", streamingSince != null); put("starting", false); put("reconnecting", false)
            put("recording", recordingSince != null); put("recordPaused", false)
            put("streamSeconds", streamingSince?.let { (now - it) / 1000 } ?: 0)
            put("recordSeconds", recordingSince?.let { (now - it) / 1000 } ?: 0)
            put("errorNumber", -1)
        }
    }

    private fun obsResult(error: String?) = buildJsonObject {
        put("ok", error == null); error?.let { put("error", it) }; put("obs", obs())
    }

    private fun duration() = live?.let { lib.durations[it.name] } ?: 0.0
    private fun position() = if (duration() <= 0.0) 0.0
        else minOf(duration(), positionBase + (System.currentTimeMillis() - positionSince) / 1000.0)

    // ── Items ────────────────────────────────────────────────────────────────

    private fun fileName(s: String) = s.substringAfterLast('\\').substringAfterLast('/')

    /** Keys arrive as sent, or in the wire form of addtoplaylist/removefromplaylist (`*` for `+`, `$` for `#`). */
    private fun MediaItem.matches(key: String) = identityKey.equals(key, true) || identityKey.equals(unwire(key), true)

    private fun unwire(key: String) = key.replace('*', '+').replace('$', '#')

    private fun find(tab: String, key: String, type: Int? = null, current: List<MediaItem> = playlistItems): MediaItem? {
        val typed = { l: List<MediaItem> -> l.firstOrNull { it.matches(key) && (type == null || it.mediaTypeId == type) } }
        return when (tab.lowercase()) {
            "biblestab" -> passage(key) ?: passage(unwire(key))
            "songstab" -> typed(songList)
            "mediatab" -> typed(media)
            "musictab" -> typed(audio)
            "playlisttab" -> typed(current) ?: when (type) {
                0 -> typed(songList); 3 -> find("BiblesTab", key); 5 -> typed(audio); null -> null; else -> typed(media)
            }
            else -> throw Fail(400, "No tab $tab")
        }
    }

    private fun bibleBook(version: String, book: String) = lib.bibles.firstOrNull { it.name.equals(version, true) }
        ?.books?.firstOrNull { it.osis.equals(book, true) || it.name.equals(book, true) }

    /** A passage built from the Bible, for a key made by BiblePassages.key. */
    private fun passage(key: String): MediaItem? {
        val m = Regex("##BIBLE##(.+?)##VERSION##(.+?)##LAYOUT##(\\w+)").find(key) ?: return null
        val (ref, version, layout) = m.destructured
        val r = Regex("(.+) (\\d+):(\\d+)(?:-(\\d+))?").matchEntire(ref) ?: return null
        val texts = bibleBook(version, r.groupValues[1])?.chapters?.getOrNull(r.groupValues[2].toInt() - 1) ?: return null
        val from = r.groupValues[3].toInt()
        val to = r.groupValues[4].ifEmpty { "$from" }.toInt()
        if (from < 1 || to < from || to > texts.size) return null
        val verses = (from..to).map { BibleVerse(it, texts[it - 1]) }
        return BiblePassages.item(ref, version, SlideLayout.entries.firstOrNull { it.name == layout } ?: SlideLayout.None, verses)
    }

    /** A song's played slides: its verses in its order, repeats numbered "Title (n)". */
    private fun arranged(s: MediaItem): MediaItem {
        if (s.verses.isEmpty() || s.order.isEmpty()) return s.copy(verses = emptyList(), order = emptyList())
        if (s.order.any { it !in s.verses.indices }) throw Fail(400, "${s.name}: order names a missing verse")
        val seen = mutableMapOf<Int, Int>()
        return s.copy(items = s.order.map { i ->
            val n = seen.merge(i, 1) { a, b -> a + b }!!
            if (s.order.count { it == i } > 1) s.verses[i].copy(title = "${s.verses[i].title} ($n)") else s.verses[i]
        })
    }

    private fun song(u: SongUpload): MediaItem {
        val slides = u.slides.map {
            DisplayItem(it.title, it.text, it.embedCameraFeed, it.image, it.bannerText, "", it.displayLayout, it.cameraLayout,
                it.textAlignment, u.backgroundImage, u.backgroundVideo, backgroundColourCode = u.backgroundColour)
        }
        return arranged(MediaItem(u.name, u.category, u.name, 0, slides, u.author, u.copyright, u.ccli,
            verses = if (u.order.isEmpty()) emptyList() else slides, order = u.order))
    }

    private fun updateSong(r: SongUpdateRequest): SongUpdateResult {
        val index = songList.indexOfFirst { it.name.equals((r.before ?: r.song).name, true) }
        val mine = songList.getOrNull(index)
        if (mine != null && !r.force && (r.before == null || SongUpload.from(mine) != r.before))
            return SongUpdateResult("conflict", mine.name, mine)
        if (songList.withIndex().any { (i, s) -> i != index && s.name.equals(r.song.name, true) } || r.song.name.isBlank())
            throw Fail(409, "${r.song.name} is taken")
        val new = song(r.song).copy(key = r.song.name, musicalKey = mine?.musicalKey ?: "")
        if (mine == null) songList += new else songList[index] = new
        if (mine != null) {
            if (playlistItems.any { it.mediaTypeId == 0 && it.name.equals(mine.name, true) }) playlistVersion++
            playlistItems.replaceAll { if (it.mediaTypeId == 0 && it.name.equals(mine.name, true)) new else it }
            if (live?.mediaTypeId == 0 && live?.name.equals(mine.name, true)) live = new
        }
        return SongUpdateResult(if (mine == null) "added" else "saved", new.name, new)
    }

    // ── Images ───────────────────────────────────────────────────────────────

    private fun imageNames() = (songList + media + audio + playlistItems + listOfNotNull(live))
        .flatMap { it.items + it.verses }
        .flatMap { listOf(it.imageSource, it.backgroundImageSource, it.defaultBackgroundImageSource) }
        .map(::fileName).filter { it.isNotBlank() }.toSet()

    private fun colourOf(name: String) = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.6f, 0.7f)

    private fun picture(bg: Color, text: String, format: String, w: Int = 320, h: Int = 180): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = bg; g.fillRect(0, 0, w, h)
        runCatching { // text needs fonts; a picture without it is still a picture
            g.color = Color.WHITE; g.font = Font(Font.SANS_SERIF, Font.PLAIN, (12 * zoom).toInt())
            text.lines().take(8).forEachIndexed { i, line -> g.drawString(line, 8, 20 + i * (16 * zoom).toInt()) }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    /** The live output: black when blanked, dark grey with nothing live, else the live slide. */
    private fun view(): ByteArray {
        val item = live
        if (blanked || item == null) return picture(if (blanked) Color.BLACK else Color.DARK_GRAY, "", "jpg")
        val slide = item.items.getOrNull(selectedIndex)
        val image = fileName(slide?.backgroundImageSource ?: "").ifEmpty { fileName(slide?.imageSource ?: "") }
        val code = slide?.backgroundColourCode?.removePrefix("#")?.toLongOrNull(16)
        val bg = if (image.isNotEmpty()) colourOf(image) else code?.let { Color(it.toInt() and 0xffffff) } ?: Color(0x10, 0x20, 0x40)
        return picture(bg, listOfNotNull(item.name, slide?.text?.replace("\r\n", "\n")).joinToString("\n"), "jpg")
    }
}
