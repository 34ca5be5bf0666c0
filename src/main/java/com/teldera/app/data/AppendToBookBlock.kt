package com.teldera.app.data

import com.teldera.app.util.importer.ImportChapterDraft

internal suspend fun appendToBookBlock(
    chapters: List<ImportChapterDraft>,
    related: List<ImportChapterDraft>,
    repository: WriterRepository,
    bookId: String,
    kind: Int,
): Int {
    // Empty input returns 0 before the book's timestamp is touched.
    if (chapters.isEmpty() && related.isEmpty()) return 0
    val now = System.currentTimeMillis()
    if (chapters.isNotEmpty()) {
        var order = repository.chapterDao.maxSortOrder(bookId, kind) + 1
        chapters.forEach { draft ->
            repository.insertImportedChapter(bookId, draft, order++, kind, now, false)
        }
    }
    // 关联内容仅在正文内追加时处理
    if (kind == 0 && related.isNotEmpty()) {
        // Related drafts always go in as kind 1, numbered after kind 1's current maximum.
        var order = repository.chapterDao.maxSortOrder(bookId, 1) + 1
        related.forEach { draft ->
            repository.insertImportedChapter(bookId, draft, order++, 1, now, false)
        }
    }
    repository.bookDao.touch(bookId, now)
    // Related drafts are counted only for kind 0, matching what was inserted.
    return chapters.size + if (kind == 0) related.size else 0
}
