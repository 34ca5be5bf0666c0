package com.teldera.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.teldera.app.data.db.entity.BookEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {

    /**
     * The kind 3 filter sits in the join rather than in a WHERE, so a book whose chapters are all
     * kind 3 still appears, with chapterCount 0 and both sums coalesced to 0. chapterCount and
     * totalWords count only kind 0 chapters, relatedWords only kind 1, and the newest updatedAt
     * comes first.
     */
    @Transaction
    @Query(
        "SELECT b.*, " +
            "COUNT(CASE WHEN c.kind = 0 THEN c.id END) AS chapterCount, " +
            "COALESCE(SUM(CASE WHEN c.kind = 0 THEN c.wordCount ELSE 0 END), 0) AS totalWords, " +
            "COALESCE(SUM(CASE WHEN c.kind = 1 THEN c.wordCount ELSE 0 END), 0) AS relatedWords " +
            "FROM books b LEFT JOIN chapters c ON c.bookId = b.id AND c.kind != 3 " +
            "GROUP BY b.id ORDER BY b.updatedAt DESC"
    )
    fun observeBooksWithStats(): Flow<List<BookWithStats>>

    @Query("SELECT * FROM books WHERE id = :id")
    fun observeBook(id: String): Flow<BookEntity?>

    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun findById(id: String): BookEntity?

    @Query("SELECT * FROM books")
    suspend fun allBooks(): List<BookEntity>

    // 所有作品的封面路径（跳过无封面的作品）
    @Query("SELECT coverPath FROM books WHERE coverPath IS NOT NULL")
    suspend fun coverPaths(): List<String>

    @Insert
    suspend fun insert(book: BookEntity)

    /**
     * A null path clears the cover. updatedAt also moves, which reorders the book list.
     */
    @Query("UPDATE books SET coverPath = :path, updatedAt = :now WHERE id = :id")
    suspend fun updateCover(id: String, path: String?, now: Long)

    @Query("UPDATE books SET title = :title, updatedAt = :now WHERE id = :id")
    suspend fun rename(id: String, title: String, now: Long)

    // 一次写入标题 + 标签
    @Query("UPDATE books SET title = :title, tags = :tags, updatedAt = :now WHERE id = :id")
    suspend fun updateInfo(id: String, title: String, tags: String, now: Long)

    @Query("UPDATE books SET tags = :tags, updatedAt = :now WHERE id = :id")
    suspend fun updateTags(id: String, tags: String, now: Long)

    // 只刷新 updatedAt，不改内容
    @Query("UPDATE books SET updatedAt = :now WHERE id = :id")
    suspend fun touch(id: String, now: Long)

    @Query("DELETE FROM books WHERE id = :id")
    suspend fun delete(id: String)
}
