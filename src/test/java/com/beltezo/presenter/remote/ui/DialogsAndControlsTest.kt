package com.beltezo.presenter.remote.ui

import android.hardware.display.DisplayManager
import android.view.Display
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.beltezo.presenter.remote.AppTest
import com.beltezo.presenter.remote.Phone
import com.beltezo.presenter.remote.data.AppUpdate
import com.beltezo.presenter.remote.data.DisplayItem
import com.beltezo.presenter.remote.data.LibraryCache
import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.Settings
import com.beltezo.presenter.remote.stubs.UpdateSiteStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

/** The remote's dialogs, prompts and live controls as a user drives them, against the stand-ins. */
class DialogsAndControlsTest : AppTest() {
    private val tick = Duration.ofMillis(200)
    private val oldSite = System.getProperty("presenter.update.site")

    /** The update website, serving a page with no version (so launches offer nothing) and a text file as the apk. */
    private val site = UpdateSiteStub().start("", File("stubs/library.json")).also { System.setProperty("presenter.update.site", it.baseUrl) }

    @After fun stopSite() {
        site.stop()
        System.setProperty("presenter.update.site", oldSite ?: "http://127.0.0.1:9/")
    }

    private fun play(tab: String, vararg names: String) {
        drawer(tab)
        names.forEach(::click)
    }

    private fun closeDrawer() {
        node("Close navigation menu").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * The PC plays the song [key] and the phone shows its [line]. A read of the PC's state that began before a
     * command may land after the command's answer; once the line shows, every read still to land began after it.
     */
    private fun pcPlays(key: String, line: String) {
        Phone.pcDoes(pc, "play?tab=SongsTab&key=$key")
        waitFor(line, tick)
    }

    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i].performClick().also { rule.waitForIdle() }

    private fun slideTo(value: Float) {
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        rule.waitForIdle()
    }

    /** The launch check offers a newer version; "Not now" puts it off, "Update" downloads it and refuses what came. */
    @Test fun startupUpdateCheckOffersPutsOffAndUpdates() {
        site.version = "99.0"
        relaunch()
        waitFor("Update available", tick)
        assertTrue(shows("Version 99.0 of the remote is available"))
        click("Not now")
        assertEquals("99.0", Settings(Phone.app).putOffUpdate?.first)
        assertFalse(shows("Update available"))
        connect(tick) // the reopened app scans for the PC again

        Settings(Phone.app).lastUpdateCheck = 0
        site.version = "99.1"
        relaunch()
        waitFor("Update available", tick)
        click("Update")
        waitFor("The download isn't a newer version of this app", tick)
    }

    /** Both sides changed the playlist: the prompt uploads the phone's, or takes the PC's. */
    @Test fun playlistChangedOfflineIsUploadedOrReplaced() {
        connect(tick)
        for (upload in listOf(true, false)) {
            menu("Disconnect", tick)
            rule.onAllNodes(hasText(pc.machine)).onLast().performClick() // the saved library
            play("Songs", "Add Holy, Holy, Holy to playlist")
            closeDrawer()
            runBlocking { PresenterApi(pc.baseUrl).addToPlaylist("MediaTab", MediaItem("Waves", key = "Waves", mediaTypeId = 1)) }
            waitFor("Connect to it?", tick)
            click("Connect")
            waitFor("Playlist changed offline", tick)
            click(if (upload) "Upload mine" else "Use the PC's")
            waitUntil("synced", tick) { !shows("Playlist changed offline") }
            click("Menu")
            click("Playlist")
            if (upload) waitUntil("uploaded", tick) { pc.playlist.map { it.name } == listOf("Holy, Holy, Holy") }
            else {
                assertEquals(listOf("Holy, Holy, Holy", "Waves"), pc.playlist.map { it.name })
                assertEquals(1, rule.onAllNodes(hasText("Holy, Holy, Holy")).fetchSemanticsNodes().size)
                assertTrue(shows("Waves"))
            }
            closeDrawer()
        }
    }

    /** Blank, auto advance, video seek and volume, camera zoom: each reaches the PC. */
    @Test fun liveControlsReachThePc() {
        connect(tick)
        play("Songs", "Amazing Grace")
        waitUntil("live", tick) { pc.live?.name == "Amazing Grace" }
        menu("Blank the screen", tick)
        waitUntil("blanked", tick) { pc.blanked }
        menu("Show the slide again", tick)
        menu("Auto advance", tick)
        waitUntil("shown, auto advancing", tick) { !pc.blanked && pc.auto }

        play("Media", "Backgrounds", "Sunrise")
        waitFor("1:35", tick)
        slideTo(60f)
        waitUntil("seek", tick) { runBlocking { PresenterApi(pc.baseUrl).getVideoPosition() }.position >= 60 }
        click("Volume")
        slideTo(30f)
        waitUntil("volume", tick) { pc.volume == 30.0 }
        assertTrue(shows("30%"))

        Phone.pcDoes(pc, "setzoom?level=1.5") // playing reads the PC's levels; the slide waits for them
        play("Media", "Cameras", "Stage Camera")
        waitFor("Camera zoom", tick)
        click("Camera zoom")
        waitFor("1.50×", tick)
        slideTo(2f)
        waitUntil("zoom", tick) { pc.zoom == 2.0 }
        assertTrue(shows("2.00×"))
    }

    /** The OBS dialog shows OBS not running with its outputs off limits, launches it, and turns streaming and recording on and off. */
    @Test fun obsDialogLaunchesStreamsAndRecords() {
        connect(tick)
        menu("OBS", tick)
        waitFor("Not running")
        rule.onAllNodes(isToggleable())[0].assertIsNotEnabled()
        click("Launch OBS")
        waitFor("Connected")
        pcPlays("Amazing%20Grace", "How sweet the sound")
        switch(0)
        switch(1)
        waitUntil("streaming and recording") { pc.streamingSince != null && pc.recordingSince != null }
        pcPlays("Holy,%20Holy,%20Holy", "Early in the morning")
        assertEquals(2, rule.onAllNodes(isOn()).fetchSemanticsNodes().size)
        switch(0)
        switch(1)
        waitUntil("both stopped") { pc.streamingSince == null && pc.recordingSince == null }
    }

    /** Each display set gets the screen chosen for it. */
    @Test @Config(qualifiers = "w320dp-h470dp") // a dialog with text fields never settles at the class's size (Robolectric issue 8460)
    fun displaysDialogChoosesEachSetsScreen() {
        connect(tick)
        menu("Displays", tick)
        waitFor("Screen 2", tick)
        click("Screen 2")
        click("Screen 3")
        waitUntil("display 1", tick) { pc.display1 == "Screen 3" }
        click("(None)")
        click("Screen 1")
        waitUntil("display 2", tick) { pc.display2 == "Screen 1" }
    }

    /** Every setting in the dialog is kept. */
    @Test fun settingsDialogKeepsItsChoices() {
        connect(tick)
        menu("Settings", tick)
        assertTrue(shows("No second screen is connected."))
        click("10s")
        repeat(4) { switch(it) }
        val settings = Settings(Phone.app)
        assertEquals(10, settings.refreshSeconds)
        assertTrue(settings.groupMediaByKey)
        assertFalse(settings.sharePlaylists || settings.projectOffline || settings.checkUpdatesOnStart)
    }

    /** A song changed both offline and on the PC is asked about; each answer does what it says. */
    @Test fun songConflictIsAnsweredEachWay() {
        connect(tick)
        menu("Disconnect", tick)
        for (choice in listOf("Keep mine", "Keep the PC's", "Rename")) {
            val cache = LibraryCache(Phone.app)
            val mine = runBlocking { cache.songs() }.first { it.name == "Blessed Assurance" }
            runBlocking { cache.saveSong(mine, mine.copy(items = listOf(DisplayItem("V", "Mine $choice")), verses = emptyList(), order = emptyList())) }
            val theirs = pc.songs.first { it.name == "Blessed Assurance" }
            runBlocking { PresenterApi(pc.baseUrl).updateSong(theirs, theirs.copy(items = listOf(DisplayItem("V", "PC $choice")), verses = emptyList(), order = emptyList()), force = true) }
            click(pc.baseUrl)
            waitFor("Blessed Assurance has also been changed on STAGE-PC", tick)
            click(choice)
            when (choice) {
                "Keep mine" -> waitUntil("mine sent", tick) { pc.songs.first { it.name == "Blessed Assurance" }.items.single().text == "Mine $choice" }
                "Keep the PC's" -> waitUntil("PC's kept", tick) { File(Phone.app.filesDir, "library.json").readText().let { "PC $choice" in it && "Mine $choice" !in it } }
                else -> waitFor("Give this one another name.", tick)
            }
            if (choice != "Rename") menu("Disconnect", tick)
        }
    }

    /** Songs only on the phone are offered on connect and from the menu, and sent. */
    @Test fun songsThePcLacksAreOfferedAndSent() {
        val hymn = MediaItem("Evening Hymn", items = listOf(DisplayItem("V", "Now the day is over")))
        runBlocking { LibraryCache(Phone.app).save(LibrarySnapshot("http://127.0.0.1:9/", "Hall", "HALL-PC", 1, songs = listOf(hymn))) }
        connect(tick)
        waitFor("STAGE-PC doesn't have 1 song from this phone. Send them now?", tick)
        click("Not now")
        menu("Send 1 songs to the PC", tick)
        click("Send")
        waitUntil("sent", tick) { pc.songs.any { it.name == "Evening Hymn" } && !shows("Send songs?") }
    }

    /** With a presentation display and no PC, a played song shows on it; it can be blanked and stopped. */
    @Test fun songsShowOnTheSecondScreenOffline() {
        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        shadowOf(Phone.app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        click("Demo library")
        waitFor("Not connected: songs you play show on", tick)
        play("Songs", "Amazing Grace")
        // The first slide's words: once in the slide list, once more on the second screen.
        fun copies() = rule.onAllNodes(hasText("Amazing grace! how sweet", substring = true)).fetchSemanticsNodes().size
        waitUntil("projected", tick) { copies() == 2 }
        click("Blank the screen")
        waitUntil("blanked", tick) { copies() == 1 }
        click("Stop")
        waitUntil("stopped", tick) { copies() == 0 }
    }

    /** About shows the installed version, offers none when the website has it, downloads a newer one, and refuses a file that is not a newer build of this app. */
    @Test fun aboutRefusesADownloadThatIsNotANewerBuild() {
        site.version = "1.0.0"
        click("Demo library")
        menu("About", tick)
        waitFor("This is the latest version.", tick)
        assertTrue(shows("Version 1.0.0 (build 1)"))
        site.version = "99.0"
        click("Check again")
        waitFor("Version 99.0 is available.", tick)
        click("Download 99.0")
        waitFor("The download isn't a newer version of this app. Try again later.", tick)
        assertFalse(AppUpdate.apkFile(Phone.app).exists())
    }
}
