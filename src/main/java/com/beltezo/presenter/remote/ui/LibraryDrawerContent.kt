/*
 * Renders the library drawer: a horizontally scrolling chip strip with one chip per library tab
 * plus a Bible chip, followed by either the Bible picker or a filter field and a lazy list of
 * items. The class keeps no state of its own. Picker visibility, filter text and group expansion
 * live in mutable holders owned by the caller, and tab, grouping and playlist-order changes go out
 * through callbacks. The list takes one of three shapes: a drag-reorderable playlist, collapsible
 * groups, or a flat list.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleChapter
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.BibleVerse
import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MusicalKeys
import com.beltezo.presenter.remote.data.SlideLayout
import com.beltezo.presenter.remote.data.keyGroup
import kotlin.collections.IndexedValue

/**
 * The contents of the library drawer sheet: the tab strip, then either the
 * Bible picker or the filtered item list.
 */
internal class LibraryDrawerContent(
    private val state: RemoteUiState,
    private val isOpen: Boolean,
    private val loadBibleChapter: suspend (BibleIndex, BibleBook, Int) -> BibleChapter?,
    private val onAddBiblePassage: (BibleIndex, BibleBook, Int, Int, Int, SlideLayout, List<BibleVerse>?) -> Unit,
    private val tab: LibraryTab,
    private val filterState: MutableState<String>,
    private val onNewSong: (() -> Unit)?,
    private val items: List<IndexedValue<MediaItem>>,
    private val standalone: Boolean,
    private val onPlay: (LibraryTab, MediaItem) -> Unit,
    private val onRemoveFromPlaylist: (Int) -> Unit,
    private val byKey: Boolean,
    private val showBible: MutableState<Boolean>,
    private val onSelectTab: (LibraryTab) -> Unit,
    private val onGroupMediaByKey: (Boolean) -> Unit,
    private val onMovePlaylistItem: (Int, Int) -> Unit,
    private val expanded: SnapshotStateMap<String, Boolean>,
    private val trailing: @Composable (IndexedValue<MediaItem>) -> Unit,
) {
    /**
     * Because invoke is an extension on ColumnScope, it must be called inside a Column; that scope
     * is what lets the Bible picker use Modifier.weight to fill the remaining height.
     */
    @Composable
    operator fun ColumnScope.invoke() {

    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A tab chip shows as selected only while the Bible picker is hidden. In standalone mode,
        // only tabs listed in STANDALONE_TABS stay enabled.
        LibraryTab.entries.forEach { t ->
            FilterChip(
                selected = !showBible.value && t == tab,
                // Tapping a tab leaves the Bible picker.
                onClick = { showBible.value = false; onSelectTab(t) },
                label = { TabChipLabel(t) },
                enabled = !standalone || t in STANDALONE_TABS,
            )
        }
        // Opening the picker only flips showBible and leaves tab and the filter text untouched.
        // The Bible chip is disabled in standalone mode.
        FilterChip(
            selected = showBible.value,
            onClick = { showBible.value = true },
            label = { BibleChipLabel() },
            enabled = !standalone,
        )
    }
    // Adding a passage is enabled only while isOpen is true, and the picker gets the online flag
    // so it can reflect connectivity.
    if (showBible.value) {
        // The Bible picker takes the place of the library list.
        BiblePicker(
            bibles = state.bibles,
            connected = state.online,
            canAdd = isOpen,
            loadChapter = loadBibleChapter,
            onAdd = onAddBiblePassage,
            modifier = Modifier.weight(1f),
        )
        return@invoke   // the list/filter belong to the library tabs
    }
    // The unsynced notice appears only on the Playlist tab, and only while
    // state.playlistChangedOffline is set.
    if (tab == LibraryTab.Playlist && state.playlistChangedOffline) {
        Text(
            "Changed offline — not yet synced",
            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The clear icon appears whenever the text is non-empty, but the list checks isBlank. So a
    // filter of a single space shows the clear icon while grouping and reordering still behave as
    // if there were no filter.
    val filter = filterState.value
    OutlinedTextField(
        value = filter,
        onValueChange = { filterState.value = it },
        placeholder = { FilterPlaceholder(tab) },
        leadingIcon = { SearchIcon() },
        trailingIcon = if (filter.isNotEmpty()) {
            { ClearFilterIcon(filterState) }
        } else null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
    )
    if (tab == LibraryTab.Songs && onNewSong != null) {
        // New-song action on the Songs tab, when one is provided.
        TextButton(
            onClick = onNewSong,
            modifier = Modifier.padding(horizontal = 4.dp).padding(top = 4.dp),
        ) {
            NewSongLabel()
        }
    }
    if (tab == LibraryTab.Media) {
        // Group media by category or by musical key.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp).padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(
                selected = !byKey,
                onClick = { onGroupMediaByKey(false) },
                label = { CategoryChipLabel() },
            )
            FilterChip(
                selected = byKey,
                onClick = { onGroupMediaByKey(true) },
                label = { KeyGroupChipLabel() },
            )
        }
    }
    // The same list state drives the LazyColumn and is handed to PlaylistReorder.
    val listState = rememberLazyListState()
    // The reorder size comes from the full playlist in state.lists, not from items. A missing
    // playlist entry becomes an empty list, giving a size of 0.
    val playlist = state.lists[LibraryTab.Playlist].orEmpty()
    // Drag-to-reorder state, rebuilt whenever the playlist changes.
    val reorder = remember(playlist) { PlaylistReorder(playlist.size, listState, onMovePlaylistItem) }
    LazyColumn(state = listState, modifier = Modifier.padding(top = 8.dp)) {
        // When there are no items, the empty message is emitted as the first list item. The branch
        // below still runs, just with nothing to add.
        if (items.isEmpty()) item { EmptyListMessage(tab, filterState) }
        // Drag reordering is offered only while the filter is blank, so the rows shown are all of
        // items in their given order. The play callback is bound to the current tab.
        if (tab == LibraryTab.Playlist && filterState.value.isBlank()) {
            reorderablePlaylist(
                entries = items.map { it.value },
                reorder = reorder,
                notOnPc = { songNotOnThisDevice(standalone, state, it) },
                canGoLive = { canGoLive(standalone, it) },
                onPlay = { item -> onPlay(tab, item) },
                onRemove = onRemoveFromPlaylist,
            )
        } else if (tab.grouped && filterState.value.isBlank()) {
            // When grouping by key, groups are ordered by MusicalKeys.sortOrder of the first
            // item's musicalKey, with ties broken by the group name.
            val groups = if (byKey) {
                items.groupBy { it.value.keyGroup }.toList()
                    .sortedWith(compareBy({ MusicalKeys.sortOrder(it.second.first().value.musicalKey) }, { it.first }))
            } else {
                // Category groups keep groupBy's order, which is the order in which each category
                // first appears in items.
                items.groupBy { it.value.category }.toList()
            }
            // Each expansion key is prefixed with the tab name, plus "key:" when grouping by key,
            // so expansion is tracked separately per tab and per grouping mode. For example, key
            // group G on a tab named Media becomes "Media/key:G", and its header item key is
            // "group:Media/key:G".
            groups.forEach { (group, groupItems) ->
                val key = "${tab.name}/" + (if (byKey) "key:" else "") + group
                // A key with no entry in the map counts as collapsed, so every group starts
                // closed.
                val isExpanded = expanded[key] == true
                item(key = "group:$key") { GroupHeader(key, isExpanded, expanded, group, byKey) }
                // Rows of a collapsed group are not emitted at all. Open groups add one indented
                // row per item.
                if (isExpanded) items(groupItems.size) { i -> MediaListItem(groupItems, i, onPlay, tab, standalone, state, trailing, indented = true) }
            }
        } else {
            // This flat list is used whenever the filter is non-blank or the tab is not grouped.
            // Each entry keeps its IndexedValue, so trailing content sees the item's original
            // index.
            items(items.size) { i -> MediaListItem(items, i, onPlay, tab, standalone, state, trailing) }
        }
    }
    }

}

@Composable
private fun TabChipLabel(tab: LibraryTab) = Text(tab.label)

@Composable
private fun BibleChipLabel() = Text("Bible")

@Composable
private fun FilterPlaceholder(tab: LibraryTab) = Text("Search ${tab.label.lowercase()}")

@Composable
private fun SearchIcon() = Icon(Icons.Default.Search, contentDescription = null)

/**
 * Setting the text to empty hides this icon on the next composition and brings back grouping or
 * reordering, as the list branches check for a blank filter.
 */
@Composable
private fun ClearFilterIcon(filterState: MutableState<String>) =
    IconButton(onClick = { filterState.value = "" }) { Icon(Icons.Default.Clear, contentDescription = "Clear search") }

@Composable
private fun NewSongLabel() = Text("New song")

@Composable
private fun CategoryChipLabel() = Text("By category")

@Composable
private fun KeyGroupChipLabel() = Text("By key")

/**
 * A blank filter gives "Nothing in" followed by the tab label. Otherwise the filter text is quoted
 * back, so a filter of abc shows Nothing matches "abc".
 */
@Composable
private fun EmptyListMessage(tab: LibraryTab, filterState: MutableState<String>) = Text(
    if (filterState.value.isBlank()) "Nothing in ${tab.label}" else "Nothing matches \"${filterState.value}\"",
    modifier = Modifier.padding(16.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/** A group's header row; tapping it opens or closes the group. */
@Composable
private fun GroupHeader(
    key: String,
    isExpanded: Boolean,
    expanded: SnapshotStateMap<String, Boolean>,
    group: String,
    byKey: Boolean,
) = ListItem(
    headlineContent = { Text(if (byKey && group != MusicalKeys.NO_KEY) "Key: $group" else group) },
    modifier = Modifier.clickable { expanded[key] = !isExpanded },
    trailingContent = {
        Icon(
            if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (isExpanded) "Collapse" else "Expand",
        )
    },
)

/** The row of items[i]; rows inside a group are indented. */
@Composable
private fun LazyItemScope.MediaListItem(
    items: List<IndexedValue<MediaItem>>,
    i: Int,
    onPlay: (LibraryTab, MediaItem) -> Unit,
    tab: LibraryTab,
    standalone: Boolean,
    state: RemoteUiState,
    trailing: @Composable (IndexedValue<MediaItem>) -> Unit,
    indented: Boolean = false,
) = (if (indented) IndentedItemRowContent(items, tab, standalone, state, onPlay, trailing)
    else ItemRowContent(items, tab, standalone, state, onPlay, trailing))(i)
