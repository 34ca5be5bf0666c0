/*
 * Saves an export to the chosen uri, deletes its cached zip only after a successful save, and
 * returns whether the save worked.
 */
package com.teldera.app.ui.detail

import android.content.Context
import android.net.Uri

import com.teldera.app.util.BookExportResult
import com.teldera.app.util.BookExporter
import com.teldera.app.util.ExportCache

internal fun saveBookToFile(context: Context, uri: Uri, result: BookExportResult): Boolean {
    val saved = BookExporter.saveTo(context, uri, result)
    if (saved) {
        ExportCache.delete(result.zipFile)
    }
    return saved
}
