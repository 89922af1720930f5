/*
 * Draws one tappable row of a lazy verse list. invoke makes the given LazyItemScope the receiver
 * and renders the verse at index i. The row is shaded when the verse number lies in from..to, and
 * a click passes the verse to onTap.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.beltezo.presenter.remote.data.BibleVerse

private class VerseListItemContent(
    private val items: List<BibleVerse>,
    private val from: Int,
    private val to: Int,
    private val onTap: (BibleVerse) -> Unit,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // VerseRow is an extension on LazyItemScope, so with(scope) supplies that receiver.
        with(scope) { VerseRow(i) }
    }

    @Composable
    private fun LazyItemScope.VerseRow(i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val verse = items[i]
        // A range starting at 0 means no verse is highlighted
        val selected = from != 0 && (from..to).contains(verse.number)
        Row(Modifier
            .fillMaxWidth()
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface
            )
            .clickable { onTap(verse) }
            .padding(16.dp, 10.dp), Arrangement.Start, Alignment.Top) {
            // The fixed 32dp width keeps verse texts lined up in one column whatever the number's
            // digit count.
            Text("" + verse.number, Modifier.width(32.dp),
                color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            val text = verse.text
            // Blank or whitespace-only text falls back to a label such as "Verse 7".
            val verseText = if (text.isNotBlank()) verse.text else "Verse ${verse.number}"
            Text(verseText,
                color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
