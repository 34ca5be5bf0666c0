/*
 * Deletes, through EditorBackgroundStore, the background image whose value
 * EditorPersonalization.backgroundImage currently holds.
 */
package com.teldera.app.ui.editor

import android.content.Context
import com.teldera.app.data.EditorBackgroundStore

/** Drops the current background image. */
internal suspend fun deleteEditorBackgroundImage(context: Context) {
    EditorBackgroundStore.delete(context, EditorPersonalization.backgroundImage.value)
}
