package com.teldera.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.teldera.app.data.db.entity.DeletedBookEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeletedBookDao {

    @Insert
    suspend fun insert(deleted: DeletedBookEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM deleted_stats WHERE bookId = :bookId)")
    suspend fun hasStats(bookId: String): Boolean

    /**
     * Removes the record only when deletedAt is 0 or equals the live book's updatedAt. If the book
     * row is gone, the subquery yields NULL, so only rows with deletedAt 0 are removed.
     */
    @Query(
        "DELETE FROM deleted_books WHERE bookId = :bookId " +
            "AND (deletedAt = 0 OR deletedAt = (SELECT updatedAt FROM books WHERE id = :bookId))"
    )
    suspend fun deleteRecord(bookId: String)

    // 先删统计，再删记录
    suspend fun clearStats(bookIds: List<String>) {
        deleteStats(bookIds)
        deleteRecords(bookIds)
    }

    @Query(
        "DELETE FROM deleted_books WHERE bookId IN (:bookIds) AND (deletedAt = 0 OR deletedAt = " +
            "(SELECT updatedAt FROM books WHERE books.id = deleted_books.bookId))"
    )
    suspend fun deleteRecords(bookIds: List<String>)

    @Query("DELETE FROM deleted_stats WHERE bookId IN (:bookIds)")
    suspend fun deleteStats(bookIds: List<String>)

    /** 已删除记录，按删除时间倒序 */
    @Query(
        "SELECT d.*, b.id AS liveBookId, b.title AS liveTitle " +
            "FROM deleted_books d LEFT JOIN books b ON d.bookId = b.id ORDER BY d.deletedAt DESC"
    )
    /**
     * liveBookId and liveTitle are null when the book row no longer exists.
     */
    fun observeDeletedBooks(): Flow<List<DeletedBookRow>>
}
