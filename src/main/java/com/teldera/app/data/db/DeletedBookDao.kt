/*
 * Keeps a record of books that have left the books table while their daily writing stats remain:
 * deleted_books holds each one's title and deletion time, and the observed list joins leftover
 * stats to those records.
 */
package com.teldera.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teldera.app.data.db.entity.DeletedBookEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeletedBookDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(deleted: DeletedBookEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM writing_daily_stats WHERE bookId = :bookId)")
    suspend fun hasStats(bookId: String): Boolean

    /**
     * Removes the record only when deletedAt is 0 or equals the live book's updatedAt; if the book
     * row is gone, the subquery yields NULL, so only a deletedAt of 0 matches.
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

    @Query("DELETE FROM writing_daily_stats WHERE bookId IN (:bookIds)")
    suspend fun deleteStats(bookIds: List<String>)

    /** 已删除记录，按删除时间倒序 */
    @Query(
        """
        SELECT s.bookId AS bookId,
               COALESCE(d.title, '未知书名') AS title,
               d.deletedAt AS deletedAt,
               MIN(s.date) AS firstDate,
               MAX(s.date) AS lastDate,
               COALESCE(SUM(s.wordsAdded - s.wordsDeleted), 0) AS netWords
        FROM writing_daily_stats s
        LEFT JOIN deleted_books d ON d.bookId = s.bookId
        LEFT JOIN books b ON b.id = s.bookId
        WHERE b.id IS NULL
        GROUP BY s.bookId, d.title, d.deletedAt
        ORDER BY (d.deletedAt IS NULL) ASC, d.deletedAt DESC, MAX(s.date) DESC
        """
    )
    /**
     * Stats without a record get the placeholder title and sort after dated rows; netWords sums
     * added minus deleted, so 500 and 120 give 380.
     */
    fun observeDeletedBooks(): Flow<List<DeletedBookRow>>
}
