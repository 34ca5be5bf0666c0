/*
 * Scrolls the editor body so the caret's line stays in view, either after the laid-out text
 * changes or when the follow flag is set. It waits one frame, then checks that the latest layout
 * matches the current value. It measures the caret line's top and bottom, scrolls to the offset
 * caretScrollTarget returns, and clears the flag.
 */
package com.teldera.app.ui.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.math.roundToInt

@Composable
internal fun EditorBodyCaretScrollEffect(
    scrollState: ScrollState,
    textLayoutResult: TextLayoutResult?,
    viewportHeightPx: Float,
    caretMargin: Float,
    followCaret: MutableState<Boolean>,
    isFocused: State<Boolean>,
    textLayoutResultState: MutableState<TextLayoutResult?>,
    valueState: MutableState<TextFieldValue>
) {
    // Keyed on the laid-out text and on the follow flag, so a caret move alone does not rerun this,
    // while the flag set by a shrinking viewport (the keyboard opening) does.
    LaunchedEffect(textLayoutResult?.layoutInput?.text, followCaret.value) {
        if (!followCaret.value || !isFocused.value) return@LaunchedEffect
        // Suspends until the next frame, so the layout written during this frame can be read from
        // textLayoutResultState.
        withFrameNanos { /* 等本帧布局写入快照 */ }
        val currentLayout = textLayoutResultState.value ?: return@LaunchedEffect
        if (currentLayout.layoutInput.text.text != valueState.value.text) {
            // 快照尚未与本帧 value 对齐，跳过本次
            return@LaunchedEffect
        }
        // Uses the lower end of the selection, clamped to the text length, so any selection maps
        // to a valid line.
        val caret = valueState.value.selection.min.coerceIn(
            0,
            currentLayout.layoutInput.text.length
        )
        val line = currentLayout.getLineForOffset(caret)
        val top = currentLayout.getLineTop(line)
        val bottom = currentLayout.getLineBottom(line)
        val target = caretScrollTarget(
            top,
            bottom,
            scrollState.value.toFloat(),
            viewportHeightPx,
            caretMargin
        )
        // Does not scroll when caretScrollTarget returns null, and a negative target becomes 0.
        target?.let { scrollState.scrollTo(it.roundToInt().coerceAtLeast(0)) }
        // Reached even when no scroll happened. The early returns above leave the flag set.
        followCaret.value = false
    }
}
