/*
 * Drives the connect screen and the remote view through the AppTest helpers against the presenter
 * server held in pc. Tests reach a library by scan, a typed address, a remembered server, a saved
 * library or the demo. They then check both what the phone shows and what pc records. Offline
 * cases stop pc, and the lost-connection test starts a new one on the same port.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.beltezo.presenter.remote.AppTest
import com.beltezo.presenter.remote.Phone
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Choosing a server, a saved library or the demo on the connect screen, then following and driving the show. */
class ConnectAndRemoteTest : AppTest() {
    /**
     * Timeout for waits that depend on the network, such as coming online or following the PC.
     */
    private val second = Duration.ofSeconds(1)

    /** The OBS button shows only while online. */
    private fun waitOnline() = waitFor("Open OBS", second)

    /** Connects to the stand-in as the scan finds it. */
    private fun connectByScan() {
        waitFor("STAGE-PC")
        click("STAGE-PC")
        waitOnline()
    }

    private fun disconnect() {
        menu("Disconnect")
        waitFor("Connect manually")
    }

    @Test fun scanListsTheFoundServerAndTappingItConnects() {
        // The scan lists the server's address as well as the machine name tapped next.
        waitFor(pc.baseUrl)
        connectByScan()
    }

    /** Also Disconnect: the menu leads back to the connect screen. */
    @Test fun rememberedServersAreListedConnectAndForget() {
        connectByScan()
        disconnect()
        // The next start of the app lists the server before any scan.
        relaunch()
        rule.waitForIdle()
        assertTrue(shows("Remembered servers"))
        click(pc.baseUrl)
        waitOnline()
        disconnect()
        // Forgetting the only remembered server removes the whole section, heading included.
        click("Forget ${pc.baseUrl}")
        assertFalse(shows("Remembered servers"))
    }

    @Test fun manualAddressIsCheckedThenConnects() {
        type("http://bad address")
        click("Connect")
        assertTrue(shows("Enter a valid address"))
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        // An address with no scheme is accepted, and the error clears as soon as the field is
        // valid, before Connect is pressed.
        type("127.0.0.1:${pc.port}")
        assertFalse(shows("Enter a valid address"))
        click("Connect")
        waitOnline()
        assertTrue(texts().contains("STAGE-PC"))
    }

    @Test fun savedLibraryOpensOfflineAndBrowses() {
        connectByScan()
        disconnect()
        pc.stop()
        // A scan with the PC gone finds none.
        click("Scan again")
        waitFor("No servers found")
        assertTrue(shows("Saved libraries"))
        // The machine name matches more than one node here, and the last match is taken as the
        // saved-library entry.
        rule.onAllNodes(hasText("STAGE-PC")).onLast().performClick()
        waitFor("Offline: showing the library saved from STAGE-PC")
        click("Menu")
        click("Songs")
        assertTrue(listOf("Amazing Grace", "Blessed Assurance", "Holy, Holy, Holy").all { shows(it) })
        click("Holy, Holy, Holy")
        waitFor("Early in the morning our song shall rise to Thee;")
    }

    @Test fun demoLibraryBrowsesPlaysLocallyAndKeepsPlaylistEdits() {
        click("Demo library")
        click("Menu")
        click("Songs")
        waitFor("Be Thou My Vision")
        click("Add Be Thou My Vision to playlist")
        click("Be Thou My Vision")
        waitFor("Be Thou my Vision, O Lord of my heart;")
        disconnect()
        click("Demo library")
        click("Menu")
        click("Playlist")
        assertTrue(shows("Be Thou My Vision"))
    }

    @Test fun followsTheLibraryAndWhatThePcPlays() {
        connectByScan()
        // index=1 is the second slide. The phone must show its line while still listing the first
        // slide's line.
        Phone.pcDoes(pc, "play?tab=SongsTab&key=Amazing%20Grace&index=1")
        waitFor("'Twas grace that taught my heart to fear,", second)
        assertTrue(shows("Amazing Grace") && shows("STAGE-PC") && shows("Amazing grace! How sweet the sound"))
        click("Menu")
        click("Songs")
        assertTrue(pc.songs.all { shows(it.name) })
    }

    @Test fun playSlideAndStopGoLiveOnThePc() {
        connectByScan()
        click("Menu")
        click("Songs")
        click("Blessed Assurance")
        waitFor("Perfect submission")
        // Opening a song from the list is enough to make it live on pc.
        assertEquals("Blessed Assurance", pc.live?.name)
        rule.onAllNodes(hasText("Perfect submission", substring = true))[0].performClick()
        // Tapping the slide holding Perfect submission must select index 2 on pc.
        waitUntil("slide 2") { pc.selectedIndex == 2 }
        menu("Clear the screen")
        waitUntil("stopped") { pc.live == null }
    }

    @Test fun lostConnectionGoesOfflineAndReconnectsSilently() {
        connectByScan()
        // The port is kept so that the replacement server listens where the app keeps trying to
        // reconnect.
        val port = pc.port
        pc.stop()
        waitFor("Lost connection to STAGE-PC", second)
        assertTrue(shows("Offline, reconnecting to STAGE-PC…"))
        pc = Phone.presenter(port)
        // Snackbars wait on Compose's clock: moving it lets the loss notice give way to the next one.
        waitUntil("the reconnect notice", second) { rule.mainClock.advanceTimeBy(1000); shows("Reconnected to STAGE-PC") }
        waitOnline()
    }
}
