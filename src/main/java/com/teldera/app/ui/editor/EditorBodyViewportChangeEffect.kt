/*
 * Sets the caret-follow flag when the viewport height drops by more than one pixel while focused,
 * comparing against the previously recorded height.
 */
package com.teldera.app.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun EditorBodyViewportChangeEffect(
    viewportHeightPx: Float,
    lastViewportHeightPx: MutableState<Float>,
    isFocused: State<Boolean>,
    followCaret: MutableState<Boolean>
) {
    LaunchedEffect(viewportHeightPx) {
        // The viewport shrank (e.g. the keyboard opened)
        val shrank = lastViewportHeightPx.value > 0f &&
            (viewportHeightPx < lastViewportHeightPx.value - 1f)
        // Every new height, including growth, becomes the next baseline.
        lastViewportHeightPx.value = viewportHeightPx
        if (shrank && isFocused.value) {
            followCaret.value = true
        }
    }
}
