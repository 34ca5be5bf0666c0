/*
 * Builds one export for several books into a folder, using the view model's loadBookForExport to
 * fetch each book.
 */
package com.teldera.app.ui.library

import android.content.Context
import com.teldera.app.util.BookExportResult
import com.teldera.app.util.BookExporter

internal class ExportBooksResult(
    private val context: Context,
    private val folder: String,
    private val ids: List<String>,
    private val viewModel: LibraryViewModel,
) {
    /**
     * runCatching turns any exception from the build into a failed Result instead of throwing it
     * to the caller.
     */
    suspend fun invoke(): Result<BookExportResult> = runCatching {
        BookExporter.buildMulti(context, folder, ids, viewModel::loadBookForExport)
    }
}
