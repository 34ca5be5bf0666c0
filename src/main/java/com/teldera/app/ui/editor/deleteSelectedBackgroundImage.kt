/*
 * Deletes, through EditorBackgroundStore, the background image held by a caller-supplied state
 * rather than by EditorPersonalization's global value.
 */
package com.teldera.app.ui.editor

import android.content.Context
import androidx.compose.runtime.State
import com.teldera.app.data.EditorBackgroundStore

/** Drops the currently selected background image. */
internal suspend fun deleteSelectedBackgroundImage(
    context: Context,
    backgroundImage: State<String?>
) {
    EditorBackgroundStore.delete(context, backgroundImage.value)
}
