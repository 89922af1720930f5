/*
 * Exercises the library drawer, the playlist, the Bible picker and the song editor, checking each
 * change both on screen and in what pc holds. goOffline waits for a saved library, disconnects and
 * reopens that library from the connect screen. Changes made offline must leave pc untouched until
 * the next connect. disconnect swipes any open drawer shut before opening the menu.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.AppTest
import com.beltezo.presenter.remote.Phone
import com.beltezo.presenter.remote.data.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The library drawer, the playlist, the Bible picker and the song editor, driven through MainActivity. */
class DrawerAndEditorTest : AppTest() {
    private val second = Duration.ofSeconds(1)

    /** Back to the connect screen, then into the library saved there. */
    private fun goOffline() {
        // Waits for a cache summary first, so the saved entry tapped below exists.
        waitUntil("the library saved") { Settings(Phone.app).cacheSummaries.isNotEmpty() }
        disconnect()
        // Picks the saved library's row, whose text contains Saved and a space, while skipping the
        // Saved libraries heading that also matches.
        rule.onNode(hasText("Saved ", substring = true) and !hasText("Saved libraries")).performClick()
        waitFor("Offline")
    }

    /** Swipes the drawer shut (after a tap on its scrim, the next tap is lost in these tests). */
    private fun closeDrawer() {
        // Swipes only while the drawer's close label shows, so callers may use it whether or not
        // the drawer is open.
        if (shows("Close navigation menu")) rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitForIdle()
    }

    private fun disconnect() {
        closeDrawer()
        menu("Disconnect")
    }

    /**
     * Clicks the first node containing the text, for verse rows that hold more than the given
     * words.
     */
    private fun tap(part: String) = rule.onAllNodes(hasText(part, substring = true))[0].performClick().also { rule.waitForIdle() }

    /**
     * Returns the i-th editable field matching the label, for editors that show several fields
     * with one label.
     */
    private fun field(label: String, i: Int = 0) = rule.onAllNodes(hasSetTextAction() and hasText(label))[i]

    /**
     * Polls until pc's playlist names equal these names in exactly this order.
     */
    private fun pcPlaylist(vararg names: String) =
        waitUntil("the PC's playlist ${names.toList()}", second) { pc.playlist.map { it.name } == names.toList() }

    @Test fun drawerTabsSearchAndMediaGroups() {
        connect(second)
        drawer("Songs")
        type("bless")
        assertTrue(shows("Blessed Assurance"))
        assertFalse(shows("Amazing Grace"))
        click("Clear search")
        click("Media")
        assertTrue(shows("Backgrounds") && shows("Cameras"))
        assertFalse(shows("Sunrise"))
        click("Backgrounds")
        assertTrue(shows("Sunrise") && shows("Waves"))
        assertFalse(shows("Stage Camera"))
        click("Backgrounds")
        assertFalse(shows("Sunrise"))
        // Grouping by key replaces the category groups, and items without a key fall under No key.
        click("By key")
        assertTrue(shows("No key"))
        assertFalse(shows("Backgrounds"))
        click("Audio")
        assertTrue(shows("Preludes"))
        // The chip's choice is the Settings switch; turning that off groups by category again.
        closeDrawer()
        click("More")
        click("Settings")
        // This is the switch beside the Group media by key label. assertIsOn confirms that the
        // chip's earlier choice reached it.
        val byKey = rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Group media by key")))[0]
        byKey.assertIsOn().performClick()
        byKey.assertIsOff()
        click("Close")
        drawer("Media")
        assertTrue(shows("Backgrounds"))
    }

    @Test fun playlistAddRemoveReorderOnlineAndOffline() {
        connect(second)
        drawer("Songs")
        for (song in listOf("Amazing Grace", "Blessed Assurance", "Holy, Holy, Holy")) {
            click("Add $song to playlist")
            waitUntil("$song added", second) { pc.playlist.any { it.name == song } }
        }
        click("Playlist")
        waitFor("Remove Holy, Holy, Holy from playlist", second)
        // A playlist row is the node that carries custom accessibility actions and contains the
        // song's name.
        fun row(name: String) = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions) and hasAnyDescendant(hasText(name)))
        val actions = row("Amazing Grace").fetchSemanticsNode().config[SemanticsActions.CustomActions]
        // Runs the row's Move down action directly, swapping the first two entries on pc.
        rule.runOnIdle { actions.single { it.label == "Move down" }.action() }
        pcPlaylist("Blessed Assurance", "Amazing Grace", "Holy, Holy, Holy")
        // Presses 24dp in from the row's right edge, then drags up twelve steps of 12dp (144dp in
        // all) with idle waits between. This lifts Holy, Holy, Holy above both other songs.
        row("Holy, Holy, Holy").performTouchInput { down(centerRight - Offset(24.dp.toPx(), 0f)) }
        repeat(12) {
            row("Holy, Holy, Holy").performTouchInput { moveBy(Offset(0f, -12.dp.toPx())) }
            rule.waitForIdle()
        }
        row("Holy, Holy, Holy").performTouchInput { up() }
        pcPlaylist("Holy, Holy, Holy", "Blessed Assurance", "Amazing Grace")
        click("Remove Blessed Assurance from playlist")
        pcPlaylist("Holy, Holy, Holy", "Amazing Grace")

        goOffline()
        drawer("Playlist")
        click("Remove Holy, Holy, Holy from playlist")
        // Offline, the removal shows at once and is marked unsynced, while pc's playlist stays as
        // it was.
        waitFor("Changed offline — not yet synced")
        assertFalse(shows("Holy, Holy, Holy"))
        pcPlaylist("Holy, Holy, Holy", "Amazing Grace")
        disconnect()
        // The connect screen's saved-library entry carries the same unsynced mark.
        waitFor(" · Changed offline")
    }

    @Test fun biblePassageToPlaylistAndChapterKeptOffline() {
        connect(second)
        drawer("Bible")
        click("John")
        click("1")
        waitFor("Tap a verse", second)
        // Tapping two verses in turn selects the range shown as John 1:1-2.
        tap("1 In the beginning was the Word")
        tap("2 The same was in the beginning")
        assertTrue(shows("John 1:1-2"))
        click("Camera")
        click("Left")
        click("Add")
        pcPlaylist("John 1:1-2")
        // The chosen layout travels inside the playlist item's key.
        assertTrue(pc.playlist[0].key.contains("##LAYOUT##Left"))

        goOffline()
        drawer("Bible")
        click("John")
        click("1")
        // Chapter 1, opened while online, is readable offline. Chapter 2 was never opened, so it
        // has no text.
        waitFor("In the beginning was the Word")
        click("<")
        click("2")
        waitFor("Verse text isn't saved on this device")
    }

    // Robolectric loops forever on a text field in a platform-width dialog wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp-xxhdpi")
    @Test fun newSongNeedsANameAndIsSavedWithItsSlides() {
        connect(second)
        drawer("Songs")
        click("New song")
        // Saving with no name is refused with a prompt, and the editor stays open.
        click("Save")
        waitFor("Give the song a name")
        field("Name").performTextInput("Morning Song")
        click("Paste words")
        // The paste box is found through an ancestor that also holds its hint text.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText("A blank line", substring = true))))
            .performTextInput("Morning light\n\nEvening rest")
        click("Replace with 2 slides")
        click("Details")
        click("  Add Slide")
        // The third Text field, index 2, belongs to the slide just added.
        field("Text", 2).performTextInput("Night falls")
        click("Delete Slide 1")
        // After Morning light is deleted, the slides are Evening rest and Night falls. Moving
        // slide 2 up gives the order checked below.
        click("Move Slide 2 Up")
        click("Save")
        waitUntil("the song on the PC", second) { pc.songs.any { it.name == "Morning Song" } }
        val song = pc.songs.single { it.name == "Morning Song" }
        assertEquals(listOf("Night falls", "Evening rest"), song.items.map { it.text })
        assertFalse(shows("Saves to"))
    }

    @Test fun editingAnArrangedSongKeepsItsPlayOrderAndAsksBeforeDiscarding() {
        connect(second)
        drawer("Songs")
        click("Edit Holy, Holy, Holy")
        field("Text").performTextReplacement("Changed")
        click("Close")
        // Closing with unsaved text asks first, and Keep editing returns to the editor with the
        // change still in place.
        waitFor("Discard changes?")
        click("Keep editing")
        click("Close")
        click("Discard")
        assertFalse(shows("Saves to"))
        // Discarding sends nothing, so pc's first slide keeps its words.
        assertTrue(pc.songs.single { it.name == "Holy, Holy, Holy" }.items[0].text.startsWith("Holy, holy, holy!"))

        click("Edit Blessed Assurance")
        waitFor("Play order: 1, 2, 3, 2")
        click("Details")
        field("Author").performTextReplacement("F. J. Crosby")
        click("Delete Slide 3")
        // Slide 3 was played once, so the order just loses that entry, while the chorus keeps both
        // of its plays.
        waitFor("Play order: 1, 2, 2")
        click("Save")
        waitUntil("the edit on the PC", second) { pc.songs.single { it.name == "Blessed Assurance" }.author == "F. J. Crosby" }
        // Repeated plays of one slide are saved as numbered titles.
        assertEquals(listOf("Verse 1", "Chorus (1)", "Chorus (2)"), pc.songs.single { it.name == "Blessed Assurance" }.items.map { it.title })
    }

    @Test fun aSongEditedOfflineIsSentOnConnect() {
        connect(second)
        goOffline()
        drawer("Songs")
        click("Edit Amazing Grace")
        field("Text").performTextReplacement("Amazing grace, offline")
        click("Save")
        // Saved offline, the edit stays on the phone, and pc keeps the old words until the next
        // connect.
        waitFor("It will be sent to the PC when you connect")
        assertTrue(pc.songs[0].items[0].text.startsWith("Amazing grace!"))
        disconnect()
        connect(second)
        waitUntil("the edit on the PC", second) { pc.songs[0].items[0].text == "Amazing grace, offline" }
    }
}
