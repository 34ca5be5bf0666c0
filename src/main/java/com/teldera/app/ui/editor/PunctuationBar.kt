/*
 * Draws a full-width bar of tappable punctuation keys: a divider on top, then one horizontally
 * scrolling row with one key per entry of COMMON_PUNCTUATIONS, in list order. Tapping a key passes
 * that entry's string to onInsert. Apart from the row's scroll position the bar holds no state, so
 * where the text goes is left to the caller.
 */
package com.teldera.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Each entry becomes one key and is passed to onInsert exactly as stored, so a multi-character
 * entry is inserted as a single unit.
 */
private val COMMON_PUNCTUATIONS = listOf(
    "", "", "", "", "\u2026\u2026", "", "", "",
    "", "", "", "", "", "", "", "/"
)

@Composable
fun PunctuationBar(
    onInsert: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
        // Padding comes after horizontalScroll, so it pads the scrolled content, and keys that do
        // not fit the screen scroll instead of shrinking.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            COMMON_PUNCTUATIONS.forEach { punct ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onInsert(punct) }
                        .defaultMinSize(minWidth = 40.dp, minHeight = 44.dp)
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = punct,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}
