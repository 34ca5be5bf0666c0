/*
 * Writes a finished export to the chosen Uri and reports whether the save succeeded.
 */
package com.teldera.app.ui.library

import android.content.Context
import android.net.Uri
import com.teldera.app.util.BookExportResult
import com.teldera.app.util.BookExporter
import com.teldera.app.util.ExportCache

internal class ExportSaveOk(
    private val context: Context,
    private val uri: Uri,
    private val result: BookExportResult,
) {
    suspend fun invoke(): Boolean {
        // The cached zip is deleted only when the save returns true, so a failed save leaves the
        // file in place.
        return BookExporter.saveTo(context, uri, result).also { ok ->
            if (ok) ExportCache.delete(result.zipFile)
        }
    }
}
