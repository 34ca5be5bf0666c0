package com.teldera.app.ui.editor

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.teldera.app.data.EditorBackgroundStore

/**
 * Imports the picked image and makes it the current background.
 * The asset is only swapped once the import succeeds, so a failed pick cannot lose one.
 */
internal suspend fun importBackgroundImage(
    context: Context,
    uri: Uri,
    importing: MutableState<Boolean>
) {
    importing.value = true
    val imported = EditorBackgroundStore.`import`(context, uri)
    // Cleared before the result check so the failure path also ends the busy state.
    importing.value = false
    // A null result means the read failed; the previous background is left in place.
    if (imported == null) {
        Toast.makeText(context, "图片读取失败，换一张试试", Toast.LENGTH_SHORT).show()
        return
    }
    val previous = EditorPersonalization.backgroundImage.value
    EditorBackgroundStore.delete(context, previous)
    EditorPersonalization.setBackgroundImage(imported)
}
