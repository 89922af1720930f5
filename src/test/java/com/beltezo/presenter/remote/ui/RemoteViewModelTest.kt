/*
 * Drives RemoteViewModel end to end over real HTTP against a local PresenterStub, under
 * Robolectric. Each test gets a fresh stub and network in start() and stops the stub in stop().
 * model() builds a view model through the factory, and online() waits until it is connected. Tests
 * act through the view model or poke the stub directly with Phone.pcDoes. Because updates arrive
 * asynchronously, they then poll the stub's fields and the view model's state with Phone.waitFor.
 * Offline cases pass no target and a key built from the stub's machine name, so the view model
 * opens on what an earlier connection left behind.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.Phone
import com.beltezo.presenter.remote.RemoteViewModelFactory
import com.beltezo.presenter.remote.data.DisplayItem
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.Settings
import com.beltezo.presenter.remote.data.SlideLayout
import com.beltezo.presenter.remote.stubs.PresenterStub
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote's logic through RemoteViewModel as its factory makes it, against the presenter stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteViewModelTest {
    /**
     * A var rather than a val because the lost-connection test swaps in a new stub, which stop()
     * must then shut down instead of the old one.
     */
    private lateinit var pc: PresenterStub

    @Before fun start() {
        pc = Phone.presenter()
        Phone.giveNetwork()
    }

    /**
     * Stops whatever stub pc holds when the test ends, including a replacement started mid-test.
     */
    @After fun stop() = pc.stop()

    /**
     * Defaults to the stub's base URL under the name "Stage" with no key; a null target with a key
     * gives a view model that starts offline.
     */
    private fun model(target: ServerTarget? = ServerTarget(pc.baseUrl, "Stage"), key: String? = null) =
        RemoteViewModelFactory(Phone.app, target, key).create(RemoteViewModel::class.java)

    /** Online, and the connect's own first look at the live item, levels and displays is done. */
    private fun online(vm: RemoteViewModel = model()) = vm.also { Phone.waitFor("online") { it.s.online && it.s.displays != null } }

    /**
     * Reads state.value afresh on every call, so a waitFor lambda sees each new state rather than
     * a captured copy.
     */
    private val RemoteViewModel.s get() = state.value

    /**
     * Throws if the tab has no list yet (the !!) or if no item has that exact name (first).
     */
    private fun RemoteViewModel.item(tab: LibraryTab, name: String): MediaItem = s.lists[tab]!!.first { it.name == name }

    /**
     * Checks that one connect fills the song and media lists, the server name and, a little later,
     * the Bibles, and that it records the server.
     */
    @Test fun connectFetchesLibraryServerInfoAndBibles() {
        val vm = online()
        assertEquals(pc.songs.map { it.name }, vm.s.lists[LibraryTab.Songs]!!.map { it.name })
        assertEquals(listOf("Sunrise", "Waves", "Stage Camera"), vm.s.lists[LibraryTab.Media]!!.map { it.name })
        assertEquals(pc.machine, vm.s.serverName)
        Phone.waitFor("bibles") { vm.s.bibles.isNotEmpty() }
        // Only URLs are compared, so the name fields of the remembered entry play no part.
        assertEquals(listOf(ServerTarget(pc.baseUrl, "Stage", pc.machine)).map { it.url }, Settings(Phone.app).rememberedServers.map { it.url })
    }

    @Test fun theRefreshLoopFollowsTheShowAndThePlaylist() {
        val vm = online()
        // The view model is made visible before the PC-side changes, and the one-second waits
        // below depend on its refresh loop picking those changes up.
        vm.setVisible(true)
        // Acts on the stub as the PC's operator would; index=1 selects the second slide.
        Phone.pcDoes(pc, "play?tab=SongsTab&key=Amazing%20Grace&index=1")
        Phone.pcDoes(pc, "addtoplaylist?tab=MediaTab&key=Waves")
        Phone.waitFor("the live slide", Duration.ofSeconds(1)) {
            vm.s.current?.item?.name == "Amazing Grace" && vm.s.current?.selectedIndex == 1 &&
                vm.s.lists[LibraryTab.Playlist]!!.map { it.name } == listOf("Waves")
        }
        // Here the live item switches from a song to a media item, and the test expects the loop
        // to start reporting a video position.
        Phone.pcDoes(pc, "play?tab=MediaTab&key=Sunrise")
        Phone.waitFor("the video position", Duration.ofSeconds(1)) { vm.s.video != null }
    }

    /**
     * Each step is checked on both sides: the stub's live item and slide, and the view model's
     * copy of them.
     */
    @Test fun playPlaySlideAndStop() {
        val vm = online()
        vm.play(LibraryTab.Songs, vm.item(LibraryTab.Songs, "Blessed Assurance"))
        Phone.waitFor("played") { pc.live?.name == "Blessed Assurance" && vm.s.current?.item?.name == "Blessed Assurance" }
        vm.playSlide(2)
        Phone.waitFor("slide 2") { pc.selectedIndex == 2 && vm.s.current?.selectedIndex == 2 }
        vm.stop()
        Phone.waitFor("stopped") { pc.live == null && vm.s.current == null }
    }

    @Test fun playlistAddMoveRemoveOnline() {
        val vm = online()
        // Waits until the stub's playlist, the view model's playlist and a cleared offline flag
        // all agree, so it also shows that online edits are not marked as offline changes.
        fun both(what: String, vararg names: String) = Phone.waitFor(what) {
            pc.playlist.map { it.name } == names.toList() && vm.s.lists[LibraryTab.Playlist]!!.map { it.name } == names.toList() &&
                !vm.s.playlistChangedOffline
        }
        vm.addToPlaylist(LibraryTab.Songs, vm.item(LibraryTab.Songs, "Amazing Grace"))
        both("added", "Amazing Grace")
        // The '#' in this item's name exercises the stub's key matching, which also accepts '$' in
        // its place.
        vm.addToPlaylist(LibraryTab.Audio, vm.s.lists[LibraryTab.Audio]!!.first())
        both("added", "Amazing Grace", "Prelude in C#")
        // Moving index 1 to 0 turns [Amazing Grace, Prelude in C#] into [Prelude in C#, Amazing
        // Grace].
        vm.movePlaylistItem(1, 0)
        both("moved", "Prelude in C#", "Amazing Grace")
        vm.removeFromPlaylist(0)
        both("removed", "Amazing Grace")
    }

    /** Edits made offline are marked and, on connect, either uploaded or replaced by the PC's list. */
    @Test fun offlinePlaylistEditsSyncByUploadOrByTakingThePcs() {
        // Connecting once and then disconnecting leaves a stored library for the offline view
        // models below to open.
        val key = online().also { it.disconnect() }.let { "pc:" + pc.machine.lowercase() }
        // Opens offline, adds one song so the playlist counts as changed offline, then disconnects
        // before the next connect.
        fun editOffline() = model(null, key).also { vm ->
            Phone.waitFor("saved library") { vm.s.lists.isNotEmpty() }
            vm.addToPlaylist(LibraryTab.Songs, vm.item(LibraryTab.Songs, "Holy, Holy, Holy"))
            Phone.waitFor("changed offline") { vm.s.playlistChangedOffline }
            vm.disconnect()
        }
        editOffline()
        val up = online()
        // added == 1 counts the single song added offline.
        Phone.waitFor("sync prompt") { up.s.syncPrompt?.added == 1 }
        // Uploading makes the phone's list the PC's, so the PC ends with exactly that song.
        up.resolvePlaylistSync(upload = true)
        Phone.waitFor("uploaded") { up.s.syncPrompt == null && pc.playlist.map { it.name } == listOf("Holy, Holy, Holy") }
        assertFalse(up.s.playlistChangedOffline)
        up.disconnect()

        editOffline()
        // Changes the PC's list before the second connect. The stub uses index 0 if the item there
        // matches the key, and otherwise the first matching item.
        Phone.pcDoes(pc, "removefromplaylist?index=0&key=Holy,%20Holy,%20Holy")
        val take = online()
        Phone.waitFor("sync prompt") { take.s.syncPrompt != null }
        // Choosing the PC's list must empty the phone's playlist and clear the offline flag while
        // sending nothing back, which the stub's still-empty playlist confirms.
        take.resolvePlaylistSync(upload = false)
        Phone.waitFor("the PC's list") { take.s.lists[LibraryTab.Playlist]!!.isEmpty() && !take.s.playlistChangedOffline }
        assertTrue(pc.playlist.isEmpty())
    }

    @Test fun bibleChaptersArePassedToThePlaylistAndCachedForOffline() {
        val vm = online()
        Phone.waitFor("bibles") { vm.s.bibles.isNotEmpty() }
        val bible = vm.s.bibles.first()
        val book = bible.books.first { it.name == "John" }
        // loadBibleChapter is a suspend function, hence runBlocking; the !! needs the chapter to
        // exist.
        val chapter = runBlocking { vm.loadBibleChapter(bible, book, 1) }!!
        // Verses 1 to 2 of John 1 with the Bottom layout. The stub rebuilds the passage from its
        // key, so its playlist entry is named "John 1:1-2".
        vm.addBiblePassage(bible, book, 1, 1, 2, SlideLayout.Bottom, chapter.verses)
        Phone.waitFor("passage") { pc.playlist.singleOrNull()?.name == "John 1:1-2" }
        // With the stub gone, the offline model can only answer from what the online one cached.
        // Chapter 1 was loaded and comes back equal; chapter 2 never was and gives null.
        pc.stop()
        val offline = model(null, "pc:" + pc.machine.lowercase())
        Phone.waitFor("saved library") { offline.s.lists.isNotEmpty() }
        assertEquals(chapter, runBlocking { offline.loadBibleChapter(bible, book, 1) })
        assertNull(runBlocking { offline.loadBibleChapter(bible, book, 2) })
    }

    @Test fun liveControlsReachThePc() {
        val vm = online()
        vm.play(LibraryTab.Media, vm.item(LibraryTab.Media, "Sunrise"))
        Phone.waitFor("video") { pc.live?.name == "Sunrise" && vm.s.current?.item?.name == "Sunrise" }
        vm.setBlanked(true)
        // The stub's auto starts false, so one toggle must leave it true, which is checked below.
        vm.toggleLoop()
        // 30 and 2 lie inside the stub's clamps (volume 0 to 100, zoom 1 to 3), so they arrive
        // unchanged.
        vm.setVolume(30f)
        vm.setZoom(2f)
        // The stub refuses a seek with 409 unless the live item has a duration, which is why
        // Sunrise is played first.
        vm.seekVideo(5f)
        Phone.waitFor("displays") { vm.s.displays != null }
        val screen = vm.s.displays!!.screens.last()
        vm.setDisplay(1, screen)
        Phone.waitFor("blanked") { pc.blanked && vm.s.blanked }
        Phone.waitFor("auto advance") { pc.auto && vm.s.autoPlay }
        Phone.waitFor("levels") { pc.volume == 30.0 && pc.zoom == 2.0 }
        Phone.waitFor("display") { pc.display1 == screen && vm.s.displays?.display1 == screen }
        vm.setVisible(true)
        // The stub's position keeps advancing from the seek point, so the check is at least 5.0
        // rather than equal to it.
        Phone.waitFor("seek", Duration.ofSeconds(1)) { (vm.s.video?.position ?: 0.0) >= 5.0 }
    }

    @Test fun obsCommandsAndTheirErrors() {
        val vm = online()
        // Before launch the stub answers ok=false with "OBS is not running", and the view model is
        // expected to pass that text to messages.
        vm.setObsStreaming(true)
        Phone.waitFor("refused") { vm.messages.value == "OBS is not running" }
        vm.launchObs()
        Phone.waitFor("launched") { pc.obsConnected && vm.s.obs?.connected == true }
        vm.setObsStreaming(true)
        vm.setObsRecording(true)
        Phone.waitFor("streaming and recording") { pc.streamingSince != null && pc.recordingSince != null }
    }

    @Test fun settingsSettersAreKept() {
        val vm = online()
        // The expectations below show a request for 90 stored and reported as 60.
        vm.setRefreshSeconds(90)
        vm.setGroupMediaByKey(true)
        vm.setSharePlaylists(false)
        vm.setProjectOffline(false)
        val settings = Settings(Phone.app)
        assertEquals(60, settings.refreshSeconds)
        assertTrue(settings.groupMediaByKey && !settings.sharePlaylists && !settings.projectOffline)
        assertEquals(60, vm.s.refreshSeconds)
    }

    @Test fun aNewSongIsSavedOnThePc() {
        val vm = online()
        vm.newSong()
        // Two paragraphs split by a blank line should become two slides, checked through
        // items.size == 2 on the stub.
        vm.updateSongDraft { it.copy(name = "Morning Song").withPastedWords("One\n\nTwo") }
        vm.saveSongEditor()
        // The editor closes as soon as the save is accepted, before the upload reaches the stub.
        assertNull(vm.songEditor)
        Phone.waitFor("sent") { pc.songs.any { it.name == "Morning Song" && it.items.size == 2 } }
    }

    /** A song edited offline is sent on connect; a clash with the PC's own change is asked about. */
    @Test fun songEditsAreSentOnConnectAndConflictsAnsweredEachWay() {
        val key = online().also { it.disconnect() }.let { "pc:" + pc.machine.lowercase() }
        fun editOffline(name: String, text: String) = model(null, key).also { vm ->
            Phone.waitFor("saved library") { vm.s.lists.isNotEmpty() }
            val song = vm.item(LibraryTab.Songs, name)
            // A null result means the save was accepted. Clearing verses and order makes the stub
            // keep the slides as sent rather than rearranging them.
            assertNull(vm.saveSong(song, song.copy(items = song.items.map { it.copy(text = text) }, verses = emptyList(), order = emptyList())))
            Phone.waitFor("kept to send") { vm.messages.value == "$name saved. It will be sent to the PC when you connect" }
            vm.disconnect()
        }
        editOffline("Amazing Grace", "Mine")
        online()
        Phone.waitFor("sent") { pc.songs.first { it.name == "Amazing Grace" }.items.all { it.text == "Mine" } }

        // Runs once per choice, and each run edits offline with text tagged by the choice, so the
        // checks can tell the runs apart.
        for (choice in SongConflictChoice.entries) {
            editOffline("Blessed Assurance", "Mine $choice")
            val theirs = pc.songs.first { it.name == "Blessed Assurance" }
            // force=true bypasses the stub's check, so the PC's copy changes under the phone. At
            // the next connect the phone's "before" no longer matches, and the stub answers
            // "conflict".
            runBlocking { PresenterApi(pc.baseUrl).updateSong(theirs, theirs.copy(items = listOf(DisplayItem("V", "PC $choice")), verses = emptyList(), order = emptyList()), force = true) }
            val vm = online()
            Phone.waitFor("conflict") { vm.s.songConflict != null }
            vm.resolveSongConflict(choice)
            when (choice) {
                SongConflictChoice.KeepMine -> Phone.waitFor("mine sent") { pc.songs.first { it.name == "Blessed Assurance" }.items.all { it.text == "Mine $choice" } }
                SongConflictChoice.KeepPcs -> Phone.waitFor("PC's kept") { vm.item(LibraryTab.Songs, "Blessed Assurance").items.single().text == "PC $choice" }
                // Renaming reopens the editor with an error asking for another name.
                SongConflictChoice.Rename -> Phone.waitFor("editor") { vm.songEditor?.error?.contains("another name") == true }
            }
            Phone.waitFor("closed") { vm.s.songConflict == null }
            vm.disconnect()
        }
    }

    @Test fun aLostConnectionIsNoticedAndSilentlyRejoined() {
        val vm = online()
        vm.setVisible(true)
        // The port is kept so the replacement stub listens where the view model was connected.
        val port = pc.port
        pc.stop()
        Phone.waitFor("lost", Duration.ofSeconds(5)) { !vm.s.online }
        assertTrue(vm.messages.value!!.startsWith("Lost connection"))
        // Assigned to pc so stop() shuts down this replacement.
        pc = Phone.presenter(port)
        Phone.waitFor("rejoined", Duration.ofSeconds(5)) { vm.s.online }
        assertTrue(vm.messages.value!!.startsWith("Reconnected"))
    }

    @Test fun aServerFoundWhileOfflineIsOfferedAndJoined() {
        online().disconnect()
        val vm = model(null, "pc:" + pc.machine.lowercase())
        vm.setVisible(true)
        // The server is expected to be found through the stub's UDP discovery responder, without
        // any target being given.
        Phone.waitFor("found", Duration.ofSeconds(5)) { vm.s.foundServer != null }
        vm.acceptFoundServer()
        Phone.waitFor("online") { vm.s.online }
    }

    /** Two failed ticks in a row count as a lost connection; a 404 from getstate falls back to getactivetab. */
    @Test fun anOldPresenterWithoutGetstateIsFollowedThroughGetactivetab() {
        // A proxy on a free loopback port in front of the stub, acting as a presenter that has no
        // getstate.
        val old = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                // Forwards each request's path and query to the stub and copies the method.
                val c = URL(pc.baseUrl.trimEnd('/') + ex.requestURI).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                if (ex.requestMethod == "POST") { c.doOutput = true; c.outputStream.use { it.write(ex.requestBody.readBytes()) } }
                // getstate alone gets a 404 with no body. Any other request passes on the stub's
                // status and body, read from the error stream when the status is 400 or more.
                val (code, bytes) = if (path.endsWith("/getstate")) 404 to ByteArray(0)
                    else c.responseCode to (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes()
                // A length of -1 tells HttpServer that no body follows.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val vm = online(model(ServerTarget("http://127.0.0.1:${old.address.port}/", "Old")))
            vm.setVisible(true)
            Phone.pcDoes(pc, "play?tab=SongsTab&key=Amazing%20Grace&index=2")
            // The slide change can only be seen through getactivetab, since every getstate fails.
            Phone.waitFor("followed", Duration.ofSeconds(1)) { vm.s.current?.selectedIndex == 2 }
        } finally {
            // Runs even if the test fails, so the proxy's port is always released.
            old.stop(0)
        }
    }

    @Test fun refreshAllAndDisconnect() {
        val vm = online()
        Phone.pcDoes(pc, "addtoplaylist?tab=SongsTab&key=Amazing%20Grace")
        // refreshAll must pick up the song the PC added without waiting for the refresh loop.
        vm.refreshAll()
        Phone.waitFor("refetched") { vm.s.lists[LibraryTab.Playlist]!!.size == 1 }
        vm.setVisible(true)
        vm.disconnect()
        Phone.pcDoes(pc, "addtoplaylist?tab=MediaTab&key=Waves")
        repeat(10) { Phone.waitFor("a second", Duration.ofSeconds(1)) { true } }
        // The item added after disconnect must never appear, showing that a disconnected model
        // stops refreshing even while visible.
        assertEquals(1, vm.s.lists[LibraryTab.Playlist]!!.size)
    }

    @Test fun demoLibraryPlaysLocallyAndKeepsItsPlaylist() {
        // The "demo" key opens a built-in library that is neither online nor tied to a stub.
        val vm = model(null, "demo")
        Phone.waitFor("demo") { vm.s.lists[LibraryTab.Songs]?.isNotEmpty() == true }
        assertTrue(vm.s.demo && !vm.s.online)
        val song = vm.item(LibraryTab.Songs, "Amazing Grace")
        vm.play(LibraryTab.Songs, song)
        // Playing in the demo is checked at once, with no wait.
        assertEquals(song, vm.s.current?.item)
        vm.addToPlaylist(LibraryTab.Songs, song)
        Phone.waitFor("playlist saved") { java.io.File(Phone.app.filesDir, "demo_playlist.json").exists() }
        // A second demo model must read the playlist saved by the first.
        val again = model(null, "demo")
        Phone.waitFor("kept playlist") { again.s.lists[LibraryTab.Playlist]?.map { it.name } == listOf("Amazing Grace") }
        // saveSong returns a message instead of null when it refuses a change.
        assertEquals("Songs in the demo library can't be changed", again.saveSong(song, song.copy(name = "X")))
    }
}
