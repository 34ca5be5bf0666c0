/*
 * Builds a book export off the main thread, then either publishes it to Compose state or shows a
 * long toast.
 */
package com.teldera.app.ui.detail

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.teldera.app.util.BookExportResult
import com.teldera.app.util.BookExporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runBookExport(
    context: Context,
    title: String,
    exportScope: Int,
    chapters: List<Pair<String, String>>,
    related: List<Pair<String, String>>,
    pendingBookExport: MutableState<BookExportResult?>,
    showBookExportAction: MutableState<Boolean>
) {
    // Runs the build on the IO dispatcher, and runCatching turns any thrown exception into a
    // failed Result instead of letting it escape.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            BookExporter.build(context, title, exportScope, chapters, related)
        }
    }
    // Stores the result before raising the flag, so the export is already pending when the action
    // appears.
    result.onSuccess {
        pendingBookExport.value = it
        showBookExportAction.value = true
    }
    // On failure both state values stay as they were.
    result.onFailure {
        Toast.makeText(
            context,
            "\u5bfc\u51fa\u5931\u8d25\uff1a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\u6216\u6587\u4ef6\u88ab\u5360\u7528\uff0c\u8bf7\u6e05\u7406\u540e\u91cd\u8bd5",
            Toast.LENGTH_LONG
        ).show()
    }
}
