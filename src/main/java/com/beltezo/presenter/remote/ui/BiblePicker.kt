/*
 * Shows a drill-down picker that goes from a Bible version to a book, then a chapter, then a verse
 * range, and passes the chosen range on together with a camera layout. BiblePicker keeps all of
 * the selection in saveable state. Whether a book and a chapter are set decides which of BookList,
 * ChapterGrid or VerseList is shown. Zero in chapter or verseStart means "not chosen yet". Verse
 * text comes through the loadChapter callback when a chapter opens. SelectionBar appears only
 * while a range is selected; its Add button hands the range, the layout and any loaded verses to
 * onAdd, then clears the range.
 */
package com.beltezo.presenter.remote.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleChapter
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.BiblePassages
import com.beltezo.presenter.remote.data.BibleVerse
import com.beltezo.presenter.remote.data.SlideLayout

/**
 * The order of this list is the order of the options in the Camera dropdown of SelectionBar.
 */
private val CAMERA_LAYOUTS = listOf(
    SlideLayout.None,
    SlideLayout.Left,
    SlideLayout.Right,
    SlideLayout.Top,
    SlideLayout.Bottom,
    SlideLayout.TopLeft,
    SlideLayout.TopRight,
    SlideLayout.BottomLeft,
    SlideLayout.BottomRight
)

@Composable
fun BiblePicker(
    bibles: List<BibleIndex>,
    connected: Boolean,
    canAdd: Boolean,
    loadChapter: suspend (BibleIndex, BibleBook, Int) -> BibleChapter?,
    onAdd: (BibleIndex, BibleBook, Int, Int, Int, SlideLayout, List<BibleVerse>?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Null means no version has been chosen yet, so the first Bible in the list is shown.
    var bibleName by rememberSaveable { mutableStateOf<String?>(null) }
    // Null shows the book list. An osis that the current Bible lacks also ends up as a null book
    // below.
    var bookOsis by rememberSaveable { mutableStateOf<String?>(null) }
    // Chapters are numbered from 1, so 0 means no chapter is picked and the chapter grid is shown.
    var chapter by rememberSaveable { mutableIntStateOf(0) }
    // Zero means nothing is selected. After a single tap, verseStart and verseEnd hold the same
    // number.
    var verseStart by rememberSaveable { mutableIntStateOf(0) }
    var verseEnd by rememberSaveable { mutableIntStateOf(0) }
    // Kept as an id rather than a SlideLayout so that rememberSaveable can store it.
    // SlideLayout.from turns it back into a layout.
    var layoutId by rememberSaveable { mutableIntStateOf(SlideLayout.None.id) }
    var bookFilter by rememberSaveable { mutableStateOf("") }

    // Falls back to the first Bible when the saved name matches none of them, for example after
    // the list changes. It is null only when the list is empty.
    val bible = bibles.firstOrNull { it.name == bibleName } ?: bibles.firstOrNull()
    // Null either when no book is picked or when the picked osis is not in this Bible. Switching
    // to a version that lacks the book therefore drops back to the book list.
    val book = bible?.books?.firstOrNull { it.osis == bookOsis }
    val selectionActive = verseStart != 0

    // Back walks the drill-down one level at a time: verses -> chapters -> books.
    BackHandler(enabled = canAdd && book != null) {
        // The handler is off while the book list is showing or when canAdd is false. In those
        // cases back is left to whatever handles it outside this picker.
        when {
            // The range is cleared together with the chapter so that a selection never carries
            // over to another chapter.
            chapter != 0 -> {
                chapter = 0
                verseStart = 0
                verseEnd = 0
            }
            else -> bookOsis = null
        }
    }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // With no Bibles at all, only a message is shown, and return@Column skips the rest of the
        // layout. The wording depends on whether the PC is connected.
        if (bible == null) {
            Text(
                if (connected) "No Bibles from this PC yet. If none appear, it has none installed, or Worship Presenter needs updating."
                else "Connect to the PC once to load its Bibles.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp)
            )
            return@Column
        }

        // The version dropdown is shown only when there is something to switch between. Each
        // option is keyed by name, so onSelect receives a name. Changing version clears the range
        // but keeps the book and the chapter.
        if (bibles.size > 1) {
            Dropdown(
                label = "Version",
                selected = bible.name,
                options = bibles.map { b -> b.name to b.name },
                onSelect = { bibleName = it; verseStart = 0; verseEnd = 0 },
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
            )
        }

        // Reference / breadcrumb
        Row(
            Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            if (book != null) {
                // Does the same one-level step as the back handler, but it is not gated by canAdd.
                IconButton(onClick = {
                    if (chapter != 0) {
                        chapter = 0
                        verseStart = 0
                        verseEnd = 0
                    } else {
                        bookOsis = null
                    }
                }) { Text("<") }
            }
            // The heading follows the depth. It reads "Books" at the top, the book name on the
            // chapter grid, and the book name followed by the number on the verse list, for
            // example the name then "3" for chapter 3. The extra start padding applies only when
            // no back button sits before it.
            Text(
                when {
                    book == null -> "Books"
                    chapter == 0 -> book.name
                    else -> "${book.name} $chapter"
                },
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = if (book == null) 12.dp else 0.dp, vertical = 8.dp)
            )
        }

        when {
            // Picking a book resets the chapter and the range, so the chapter grid opens with
            // nothing selected.
            book == null -> {
                // Book list + filter.
                BookList(
                    bible = bible,
                    filter = bookFilter,
                    onFilter = { bookFilter = it },
                    modifier = Modifier.weight(1f),
                    onPick = { bookOsis = it.osis; chapter = 0; verseStart = 0; verseEnd = 0 }
                )
            }

            chapter == 0 -> {
                // Chapter grid
                ChapterGrid(
                    book = book,
                    modifier = Modifier.weight(1f),
                    onPick = { c -> chapter = c; verseStart = 0; verseEnd = 0 }
                )
            }

            else -> {
                // Verse list + add bar.
                var chapterData by remember(bible.name, book.osis, chapter) { mutableStateOf<BibleChapter?>(null) }
                // Keying both remembers on version, book and chapter resets them to empty and
                // loading on every change. Without this, the previous chapter's text would show
                // while the new one loads.
                var loading by remember(bible.name, book.osis, chapter) { mutableStateOf(true) }
                // Changing any key cancels a load still in flight and starts a new one. A null
                // result leaves chapterData null, and VerseList then explains why there is no
                // text.
                LaunchedEffect(bible.name, book.osis, chapter) {
                    chapterData = loadChapter(bible, book, chapter)
                    loading = false
                }
                // In onSelect, the first tap selects a single verse, v to v. A second tap on
                // another verse widens the selection to the span between the two taps, so tapping
                // 7 then 3 gives 3 to 7. Tapping the same single verse again clears it. Any tap
                // while a multi-verse range is active starts a new single-verse selection.
                VerseList(
                    book = book,
                    chapter = chapter,
                    chapterData = chapterData,
                    loading = loading,
                    canDownload = connected,
                    start = verseStart,
                    end = verseEnd,
                    modifier = Modifier.weight(1f),
                    onSelect = { v ->
                        if (verseStart != 0 && verseStart == verseEnd) {
                            if (v == verseStart) { verseStart = 0; verseEnd = 0 }
                            else { val a = verseStart; verseStart = minOf(a, v); verseEnd = maxOf(a, v) }
                        } else {
                            verseStart = v; verseEnd = v
                        }
                    }
                )
                if (selectionActive) {
                    val layout = SlideLayout.from(layoutId)
                    // onAdd may receive null verses when the text was never loaded. Afterwards
                    // only the range is cleared, so the chapter and the camera layout stay ready
                    // for the next range.
                    SelectionBar(
                        reference = BiblePassages.reference(book, chapter, verseStart, verseEnd),
                        layout = layout,
                        onLayout = { layoutId = it.id },
                        onAdd = {
                            onAdd(bible, book, chapter, verseStart, verseEnd, layout, chapterData?.verses)
                            verseStart = 0; verseEnd = 0
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows a search field over the book list. The filter text is owned by the caller, which keeps it
 * saved across recreation.
 */
@Composable
private fun BookList(
    bible: BibleIndex,
    filter: String,
    onFilter: (String) -> Unit,
    modifier: Modifier,
    onPick: (BibleBook) -> Unit
) {
    // The clear button appears only when the field has text. Pressing it sends an empty filter
    // through onFilter.
    OutlinedTextField(
        value = filter,
        onValueChange = onFilter,
        placeholder = { Text("Search") },
        leadingIcon = { Text("🔍") },
        trailingIcon = if (filter.isNotEmpty()) {
            { IconButton(onClick = { onFilter("") }) { Text("x") } }
        } else null,
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp)
    )
    // Matching ignores case and looks for a substring of the book name, using the trimmed filter.
    // A filter that is only spaces counts as blank and shows every book.
    val filtered = bible.books.filter {
        filter.isBlank() || it.name.contains(filter.trim(), ignoreCase = true)
    }
    LazyColumn(modifier.padding(top = 8.dp)) {
        // When no book matches, one message row is shown in place of the list.
        if (filtered.isEmpty()) {
            item { Text("No books found") }
        }
        items(filtered, key = { it.osis }) { b ->
            Text(
                b.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(b) }
                    .padding(16.dp)
            )
        }
    }
}

/**
 * Offers one button per chapter, numbered from 1. The number of chapters is the size of
 * book.verses. Columns are as many as fit at 56dp each.
 */
@Composable
private fun ChapterGrid(
    book: BibleBook,
    modifier: Modifier,
    onPick: (Int) -> Unit
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 56.dp),
        modifier = modifier,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(book.verses.size) { i ->
            val c = i + 1
            Button(onClick = { onPick(c) }) { Text(c.toString()) }
        }
    }
}

/**
 * Lists the verses of one chapter and highlights the selected range. Taps report a verse number to
 * onSelect, so choosing verses works even without any text.
 */
@Composable
private fun VerseList(
    book: BibleBook,
    chapter: Int,
    chapterData: BibleChapter?,
    loading: Boolean,
    canDownload: Boolean,
    start: Int,
    end: Int,
    modifier: Modifier,
    onSelect: (Int) -> Unit
) {
    // When no text is loaded, or the loaded list is empty, the verses are numbered from the
    // chapter's count in book.verses with blank text. For example, a count of 25 gives verses 1 to
    // 25. A chapter beyond the list gives 0, and the range 1..0 yields no rows.
    val verses: List<BibleVerse> = chapterData?.verses?.takeIf { it.isNotEmpty() }
        ?: (1..(book.verses.getOrNull(chapter - 1) ?: 0)).map { BibleVerse(it, "") }
    Column(modifier) {
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        }
        // Loading is checked first. After that, a missing chapter is told apart by connection:
        // offline means the text was never downloaded, while online means the load failed.
        val status = when {
            loading -> "Loading…"
            chapterData == null && !canDownload ->
                "Verse text isn't saved on this device; it downloads when you read a chapter while connected. You can still choose verses."
            chapterData == null ->
                "Could not load the verse text. You can still choose verses."
            else -> "Tap a verse, then another to select the verses between."
        }
        Text(
            status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        )
        LazyColumn(Modifier.weight(1f)) {
            items(verses.size, key = { verses[it].number }) { i ->
                val v = verses[i]
                // The check on start keeps every row unselected when the range is 0 to 0.
                val selected = start != 0 && v.number in start..end
                Text(
                    "${v.number} ${v.text}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(v.number) }
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

/**
 * Appears while a range is selected. It shows the reference, a camera layout dropdown and the Add
 * button, all driven by the caller's state.
 */
@Composable
private fun SelectionBar(
    reference: String,
    layout: SlideLayout,
    onLayout: (SlideLayout) -> Unit,
    onAdd: () -> Unit
) {
    Surface(Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(reference, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Dropdown(
                    label = "Camera",
                    selected = cameraLabel(layout),
                    options = CAMERA_LAYOUTS.map { it to cameraLabel(it) },
                    onSelect = onLayout,
                    modifier = Modifier.weight(1f)
                )
                Button(onClick = onAdd) { Text("Add") }
            }
        }
    }
}

/**
 * Wraps a read-only text field and a menu. The field shows the selected label, and each menu item
 * passes its value to onSelect and then closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> Dropdown(
    label: String,
    selected: String,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier
) {
    // Whether the menu is open is kept only in memory, so it starts closed after recreation.
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            singleLine = true,
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, desc) ->
                DropdownMenuItem(text = { Text(desc) }, onClick = { onSelect(value); open = false })
            }
        }
    }
}

/**
 * Gives spaced labels to the corner layouts and None. Every other layout shows its name unchanged.
 */
private fun cameraLabel(layout: SlideLayout): String = when (layout) {
    SlideLayout.None -> "None"
    SlideLayout.TopLeft -> "Top left"
    SlideLayout.TopRight -> "Top right"
    SlideLayout.BottomLeft -> "Bottom left"
    SlideLayout.BottomRight -> "Bottom right"
    else -> layout.name
}
