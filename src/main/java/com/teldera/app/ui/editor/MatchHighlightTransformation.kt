/*
 * Adds background spans for match ranges and the current range to a copy of the text, keeping
 * characters and offsets unchanged so the ranges need no mapping.
 */
package com.teldera.app.ui.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Highlights matches in the text without changing the text, length, or offsets.
 * The mapping is identity, so match ranges and cursor offsets stay valid in the edit state.
 */
internal class MatchHighlightTransformation(
    private val matches: List<IntRange>,
    private val current: IntRange?,
    private val matchColor: Color,
    private val currentColor: Color
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        if (matches.isEmpty() && current == null) {
            return TransformedText(text, OffsetMapping.Identity)
        }
        val builder = AnnotatedString.Builder(text)
        // Above 500 matches, no match spans are added at all; only the current range is still
        // highlighted.
        if (matches.size <= MAX_HIGHLIGHTED_MATCHES) {
            for (range in matches) {
                val start = range.first.coerceAtLeast(0)
                // IntRange.last is inclusive, so +1 makes an exclusive end; 3..5 in a 5-character
                // text gives start 3, end 5.
                val end = (range.last + 1).coerceAtMost(text.length)
                if (start < end) {
                    builder.addStyle(SpanStyle(background = matchColor), start, end)
                }
            }
        }
        // This is styled after the match loop, so the current range's span comes later than any
        // match span covering it.
        current?.let { range ->
            val start = range.first.coerceAtLeast(0)
            val end = (range.last + 1).coerceAtMost(text.length)
            if (start < end) {
                builder.addStyle(SpanStyle(background = currentColor), start, end)
            }
        }
        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }

    private companion object {
        const val MAX_HIGHLIGHTED_MATCHES = 500
    }
}
