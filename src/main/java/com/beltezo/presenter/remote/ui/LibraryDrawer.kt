/*
 * Renders the remote's library drawer, one list row, and a dialog that assigns screens to
 * displays. LibraryDrawer filters the selected tab's items by the search text and builds each
 * row's trailing buttons. It passes everything to LibraryDrawerContent, handing over the search
 * and Bible-picker state holders themselves so both levels read and write the same values.
 * MediaRow draws a single item, and DisplaysDialog uses ScreenPicker dropdowns that report each
 * choice straight to onSelect.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleChapter
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.BibleVerse
import com.beltezo.presenter.remote.data.DisplayInfo
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType
import com.beltezo.presenter.remote.data.SlideLayout
import com.beltezo.presenter.remote.data.songKey

/**
 * Shown when a display has no screen, and offered as the first choice for Display 2; picking it
 * passes this exact string to onSelect.
 */
private const val NO_DISPLAY = "(None)"

// Tabs that stay available in standalone mode.
internal val STANDALONE_TABS = setOf(LibraryTab.Playlist, LibraryTab.Songs)

/**
 * The library drawer. On the Playlist tab each item can be removed; on the other tabs items can
 * be added to the playlist (and songs edited when [onEditSong] is given).
 */
@Composable
fun LibraryDrawer(
    state: RemoteUiState,
    onSelectTab: (LibraryTab) -> Unit,
    onPlay: (LibraryTab, MediaItem) -> Unit,
    onAddToPlaylist: (LibraryTab, MediaItem) -> Unit,
    onRemoveFromPlaylist: (Int) -> Unit,
    onMovePlaylistItem: (fromIndex: Int, toIndex: Int) -> Unit,
    loadBibleChapter: suspend (BibleIndex, BibleBook, Int) -> BibleChapter?,
    onAddBiblePassage: (BibleIndex, BibleBook, Int, Int, Int, SlideLayout, List<BibleVerse>?) -> Unit,
    onGroupMediaByKey: (Boolean) -> Unit,
    standaloneMode: Boolean,
    onEditSong: ((MediaItem) -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    // While the drawer is open, Back steps up through the Bible picker.
    isOpen: Boolean = false,
    // Shown as "New song" on the Songs tab when given.
    onNewSong: (() -> Unit)? = null,
) {
    // rememberSaveable keeps the search text and Bible flag across recreation; the holders, not
    // just their values, go to the content so it can change them.
    val searchState = rememberSaveable { mutableStateOf("") }
    val searchText by searchState
    val showBibleState = rememberSaveable { mutableStateOf(false) }
    var showBible by showBibleState
    // Plain remember, so which albums are expanded resets when the drawer is recreated, unlike the
    // search text.
    val expandedAlbums = remember { mutableStateMapOf<String, Boolean>() }

    val tab = state.selectedTab
    // A tab with no list entry yields an empty list rather than null.
    val items = state.lists[tab].orEmpty()
    // withIndex runs before filter, so each kept item carries its position in the full list. A
    // blank search keeps everything. Name and category match as substrings, but the key must match
    // exactly after trimming, ignoring case. For example, "g" finds any name containing g and also
    // items in key G, but not items in key Gm.
    val filtered = items.withIndex().filter { (_, item) ->
        searchText.isBlank() ||
            item.name.contains(searchText, ignoreCase = true) ||
            item.category.contains(searchText, ignoreCase = true) ||
            item.musicalKey.equals(searchText.trim(), ignoreCase = true)
    }
    // Grouping by key applies only on the Media tab, whatever the stored preference.
    val groupByKey = tab == LibraryTab.Media && state.groupMediaByKey
    val isStandalone = state.standalone

    // When standalone mode turns on, close the Bible and switch to a tab that works standalone.
    LaunchedEffect(isStandalone) {
        // Runs only when state.standalone changes and reads the tab current at that moment;
        // turning standalone off changes nothing here.
        if (isStandalone) {
            showBible = false
            if (tab !in STANDALONE_TABS) onSelectTab(LibraryTab.Playlist)
        }
    }

    // Builds the buttons at the end of each row; index is the position in the unfiltered list, so
    // removal stays correct while a search is active.
    val trailingContent: @Composable (IndexedValue<MediaItem>) -> Unit =
        { (index, item) ->
            if (tab == LibraryTab.Playlist) {
                // On the Playlist tab the only action is removal by that full-list index.
                IconButton(onClick = { onRemoveFromPlaylist(index) }) {
                    RemoveFromPlaylistIcon(item)
                }
            } else {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Editing appears only on the Songs tab and only when a callback was supplied.
                    if (tab == LibraryTab.Songs && onEditSong != null) {
                        IconButton(onClick = { onEditSong(item) }) { EditIcon(item) }
                    }
                    // Every non-Playlist tab offers add, tagged with the current tab.
                    IconButton(onClick = { onAddToPlaylist(tab, item) }) {
                        AddToPlaylistIcon(item)
                    }
                }
            }
        }

    ModalDrawerSheet {
        LibraryDrawerContent(
            state = state,
            isOpen = isOpen,
            loadBibleChapter = loadBibleChapter,
            onAddBiblePassage = onAddBiblePassage,
            tab = tab,
            filterState = searchState,
            onNewSong = onNewSong,
            items = filtered,
            standalone = standaloneMode,
            onPlay = onPlay,
            onRemoveFromPlaylist = onRemoveFromPlaylist,
            byKey = groupByKey,
            showBible = showBibleState,
            onSelectTab = onSelectTab,
            onGroupMediaByKey = onGroupMediaByKey,
            onMovePlaylistItem = onMovePlaylistItem,
            expanded = expandedAlbums,
            trailing = trailingContent,
        ).run { invoke() }
    }
}

// A song the PC reports as missing. Only checked outside standalone mode.

internal fun songNotOnThisDevice(standaloneMode: Boolean, state: RemoteUiState, item: MediaItem): Boolean =
    !standaloneMode && item.mediaType == MediaType.Song &&
        item.songKey() in state.songsNotOnServer

// In standalone mode only items that can be shown standalone can go live.
internal fun canGoLive(standaloneMode: Boolean, item: MediaItem): Boolean =
    !standaloneMode || item.canShowStandalone

/**
 * Shows one library item with a type icon, its name and an optional second line; a disabled row is
 * faded and ignores clicks.
 */
@Composable
fun MediaRow(
    item: MediaItem,
    indented: Boolean,
    notOnPc: Boolean,
    trailing: @Composable () -> Unit,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled rows draw their name, icon and notice at reduced opacity.
    val alpha = if (enabled) 1f else 0.38f
    // Branch order sets priority: the disabled notice wins over "Not on the PC", which wins over
    // the key line. A blank key with neither flag gives no second line.
    val supportingText: (@Composable () -> Unit)? = when {
        !enabled -> {
            {
                Text(
                    if (item.mediaType == MediaType.Song) "Camera only: needs Worship Presenter on a PC"
                    else "Needs Worship Presenter on a PC",
                    modifier = Modifier.alpha(alpha),
                )
            }
        }

        notOnPc -> {
            { Text("Not on the PC") }
        }

        item.musicalKey.isBlank() -> null
        else -> {
            { Text("Key: ${item.musicalKey}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }

    // clickable comes before padding, so the indented margin is part of the click area too.
    ListItem(
        headlineContent = {
            Text(item.name, modifier = Modifier.alpha(alpha))
        },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(start = if (indented) 16.dp else 0.dp),
        supportingContent = supportingText,
        leadingContent = {
            Icon(
                imageVector = item.mediaType.icon(),
                contentDescription = item.mediaType.name,
                modifier = Modifier.alpha(alpha),
            )
        },
        trailingContent = trailing,
    )
}

/**
 * The when has no else branch, so a new MediaType value needs an icon here before this compiles.
 */
private fun MediaType.icon(): ImageVector = when (this) {
    MediaType.Song -> Icons.Default.QueueMusic
    MediaType.Video -> Icons.Default.Movie
    MediaType.PowerPoint -> Icons.Default.Slideshow
    MediaType.BiblePassage -> Icons.Default.MenuBook
    MediaType.CameraFeed -> Icons.Default.Videocam
    MediaType.Mp3File -> Icons.Default.MusicNote
}

/**
 * Pick which screen each output uses. Display 1 can't be "(None)"; Display 2 is only offered when
 * there is more than one display. Each display gets a dropdown listing the available screens.
 */
@Composable
fun DisplaysDialog(
    info: DisplayInfo?,
    onSelect: (screenNumber: Int, screenName: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Choices take effect at once through onSelect. Close and dismissing both just call onDismiss;
    // there is no separate apply step.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Displays") },
        text = {
            if (info == null) {
                // A null DisplayInfo shows this message and no pickers.
                Text("Display information is not available.")
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Display 1 lists only real screens, so it can't be set to "(None)".
                    ScreenPicker("Display 1", info.display1, info.screens) { selected ->
                        onSelect(1, selected)
                    }
                    // Display 2 appears only when more than one display is reported.
                    if (info.displayCount > 1) {
                        ScreenPicker("Display 2", info.display2, listOf(NO_DISPLAY) + info.screens) { selected ->
                            onSelect(2, selected)
                        }
                    }
                }
            }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScreenPicker(
    label: String,
    selected: String?,
    options: List<String>,
    onSelect: (String) -> Unit,
) {
    // Each picker keeps its own open state, so opening one doesn't affect the other.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // The field is read-only and ignores edits; it only shows the current choice and anchors
        // the menu. A null selection reads as "(None)".
        OutlinedTextField(
            // Show "(None)" when no screen is selected.
            value = selected ?: NO_DISPLAY,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing an entry reports it and closes the menu, even if it is already the selected
            // one.
            options.forEach { screenName ->
                DropdownMenuItem(
                    text = { Text(screenName) },
                    onClick = {
                        onSelect(screenName)
                        expanded = false
                    },
                )
            }
        }
    }
}


/**
 * The description names the item so each add button is told apart by screen readers.
 */
@Composable
private fun AddToPlaylistIcon(item: MediaItem) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
        contentDescription = "Add ${item.name} to playlist",
    )
}
