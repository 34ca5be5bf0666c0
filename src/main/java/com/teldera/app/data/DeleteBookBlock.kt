package com.teldera.app.data

import com.teldera.app.data.db.entity.BookEntity
import com.teldera.app.data.db.entity.DeletedBookEntity

internal suspend fun deleteBookBlock(book: BookEntity?, repository: WriterRepository, bookId: String, now: Long) {
    // A null book returns at once, so neither a deletion record nor the bookDao delete happens.
    book ?: return
    // Keep a record of the deleted book only when it still has stats
    if (repository.deletedBookDao.hasStats(bookId)) {
        repository.deletedBookDao.insert(
            DeletedBookEntity(
                bookId,
                book.title,
                now,
            ),
        )
    }
    repository.bookDao.delete(bookId)
}
