package com.teldera.app.data

import com.teldera.app.util.importer.ImportBookDraft

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ImportBooksDraftCollector(
    private val repository: WriterRepository,
    private val bookIds: MutableList<String>,
    private val titles: MutableList<String>,
    private val copiedCount: Ref.IntRef,
) : FlowCollector<ImportBookDraft> {
    /**
     * Each emit imports one book; bookIds and titles stay index-aligned, and copiedCount counts
     * only copied imports.
     */
    override suspend fun emit(draft: ImportBookDraft) {
        val imported = repository.importOneBook(draft)
        bookIds.add(imported.id)
        titles.add(imported.title)
        if (imported.copied) copiedCount.element++
    }
}
