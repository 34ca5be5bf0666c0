/*
 * Keeps per-day word counts keyed by date, book and kind, and sums them for display. Writes go
 * through addWords, which first tries an in-place UPDATE and inserts a new row only when no row
 * matched. Reads return Flows that net wordsAdded minus wordsDeleted, per kind for one day, per
 * book for one day, or per date over a range.
 */
package com.teldera.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.teldera.app.data.db.entity.WritingDailyStatsEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WritingStatsDao {
    /**
     * No conflict strategy is given, so Room's default ABORT applies and inserting an existing
     * (date, bookId, kind) key fails.
     */
    @Insert
    suspend fun insert(stats: WritingDailyStatsEntity)

    /** @return 受影响行数：0 表示该 (date,book,kind) 槽位尚不存在，需要 insert 新行。 */
    @Query(
        """
        UPDATE writing_daily_stats
        SET wordsAdded = wordsAdded + :added,
            wordsDeleted = wordsDeleted + :deleted
        WHERE date = :date AND bookId = :bookId AND kind = :kind
        """,
    )
    /**
     * Deltas add to the stored totals. For example, a row holding 100 added and 20 deleted,
     * incremented by 30 and 5, becomes 130 and 25, a net of 105.
     */
    suspend fun increment(
        date: String,
        bookId: String,
        kind: Int,
        added: Long,
        deleted: Long,
    ): Int

    /**
     * The transaction keeps the update-then-insert pair together, so a matching row cannot appear
     * between the two calls and make the insert hit the primary key.
     */
    @Transaction
    suspend fun addWords(date: String, bookId: String, kind: Int, added: Long, deleted: Long) {
        val rows = increment(date, bookId, kind, added, deleted)
        if (rows == 0) {
            insert(
                WritingDailyStatsEntity(
                    date = date,
                    bookId = bookId,
                    kind = kind,
                    wordsAdded = added,
                    wordsDeleted = deleted,
                ),
            )
        }
    }

    /** 当日按正文/灵感分槽的总字数。 */
    @Query(
        """
        SELECT kind AS kind,
               COALESCE(SUM(wordsAdded - wordsDeleted), 0) AS net
        FROM writing_daily_stats
        WHERE date = :date
        GROUP BY kind
        """,
    )
    /**
     * A day with no rows yields an empty list rather than a zero row, and a net can be negative
     * when more was deleted than added.
     */
    fun observeDay(date: String): Flow<List<DailyKindWords>>

    /** 当日按书、按正文/灵感分槽的净字数，用于"今日写了什么"。 */
    @Query(
        """
        SELECT s.bookId AS bookId,
               COALESCE(b.title, d.title || '（已删除）', '已删除的书') AS title,
               COALESCE(SUM(
                   CASE WHEN s.kind = 0 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
               ), 0) AS chapterNet,
               COALESCE(SUM(
                   CASE WHEN s.kind = 1 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
               ), 0) AS relatedNet
        FROM writing_daily_stats s
        LEFT JOIN books b ON b.id = s.bookId
        LEFT JOIN deleted_books d ON d.bookId = s.bookId
        WHERE s.date = :date
        GROUP BY s.bookId, b.title, d.title
        ORDER BY title COLLATE NOCASE ASC
        """,
    )
    /**
     * writing_daily_stats has no foreign key, so a deleted book's rows remain; they are listed
     * under the title kept in deleted_books.
     */
    fun observeBookDay(date: String): Flow<List<TodayBookWords>>

    /** 日期区间内按天按槽位的增删字数汇总，用于趋势/热力图。 */
    @Query(
        """
        SELECT s.date AS date,
               COALESCE(SUM(
                   CASE WHEN s.kind = 0 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
               ), 0) AS chapterNet,
               COALESCE(SUM(
                   CASE WHEN s.kind = 1 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
               ), 0) AS relatedNet
        FROM writing_daily_stats s
        WHERE s.date BETWEEN :startDate AND :endDate
        GROUP BY s.date
        ORDER BY s.date ASC
        """,
    )
    /**
     * BETWEEN is inclusive and compares dates as text, so the range is correct only if the date
     * strings sort in date order. Days without rows are left out, and kinds other than 0 and 1
     * count in neither column.
     */
    fun observeRange(startDate: String, endDate: String): Flow<List<DailyRangeWords>>
}
