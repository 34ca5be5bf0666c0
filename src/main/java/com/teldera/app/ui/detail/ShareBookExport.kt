/*
 * Opens a share chooser for a built export, and shows a long toast if building the intent or
 * starting the activity throws.
 */
package com.teldera.app.ui.detail

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.teldera.app.util.BookExportResult
import com.teldera.app.util.BookExporter

internal suspend fun shareBookExport(
    context: Context,
    result: BookExportResult,
    pendingBookExport: MutableState<BookExportResult?>
) {
    runCatching {
        val intent = BookExporter.shareIntent(context, result)
        context.startActivity(Intent.createChooser(intent, "\u5206\u4eab\u5168\u4e66"))
    }.onFailure {
        Toast.makeText(
            context,
            "\u5206\u4eab\u5931\u8d25\uff1a\u65e0\u6cd5\u5199\u5165\u4e34\u65f6\u6587\u4ef6\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4",
            Toast.LENGTH_LONG
        ).show()
    }
    // Runs after both outcomes, so the pending export is cleared even when sharing failed.
    pendingBookExport.value = null
}
