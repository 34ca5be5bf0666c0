/*
 * Yields one draft per selected book, in list order, loading each one only when the collector asks
 * for the next.
 */
package com.teldera.app.ui.importer

import com.teldera.app.util.importer.ImportBookDraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 新建作品：逐本加载 ImportBookDraft 并按需发出。
 */
internal fun createNewBookDrafts(
    selectedBooks: List<PlanBook>,
    model: ImportViewModel,
): Flow<ImportBookDraft> = flow {
    for (book in selectedBooks) emit(model.loadBookDraft(book))
}
