package com.teldera.app.data

import com.teldera.app.util.importer.ImportBookDraft

import kotlinx.coroutines.flow.Flow

internal suspend fun importBooksBlock(
    books: Flow<ImportBookDraft>,
    repository: WriterRepository,
): ImportResult {
    val importedBookIds = mutableListOf<String>()
    val importedTitles = mutableListOf<String>()
    var copiedCount = 0

    // The two lists stay index-aligned; an empty flow gives empty lists and zero copies.
    books.collect { draft ->
        val imported = repository.importOneBook(draft)
        importedBookIds += imported.id
        importedTitles += imported.title
        if (imported.copied) copiedCount++
    }

    return ImportResult(importedBookIds, importedTitles, copiedCount)
}
