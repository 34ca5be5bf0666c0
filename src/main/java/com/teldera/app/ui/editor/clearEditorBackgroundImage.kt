package com.teldera.app.ui.editor

import android.content.Context
import com.teldera.app.data.EditorBackgroundStore

/** Removes the current background image from the store. */
internal suspend fun clearEditorBackgroundImage(context: Context) {
    // Only the stored asset is deleted; the personalization value is not changed here.
    EditorBackgroundStore.delete(context, EditorPersonalization.backgroundImage.value)
}
