package com.teldera.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.teldera.app.data.db.entity.WritingDailyStatsEntity

import javax.`annotation`.processing.Generated

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WritingStatsDao_Impl(
  __db: RoomDatabase,
) : WritingStatsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWritingDailyStatsEntity: EntityInsertAdapter<WritingDailyStatsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWritingDailyStatsEntity = object : EntityInsertAdapter<WritingDailyStatsEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `writing_daily_stats` (`date`,`bookId`,`kind`,`wordsAdded`,`wordsDeleted`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WritingDailyStatsEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.bookId)
        statement.bindLong(3, entity.kind.toLong())
        statement.bindLong(4, entity.wordsAdded)
        statement.bindLong(5, entity.wordsDeleted)
      }
    }
  }

  public override suspend fun insert(stats: WritingDailyStatsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWritingDailyStatsEntity.insert(_connection, stats)
  }

  public override suspend fun increment(
    date: String,
    bookId: String,
    kind: Int,
    added: Long,
    deleted: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE writing_daily_stats
        |        SET wordsAdded = wordsAdded + ?,
        |            wordsDeleted = wordsDeleted + ?
        |        WHERE date = ? AND bookId = ? AND kind = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, added)
      _argIndex = 2
      _stmt.bindLong(_argIndex, deleted)
      _argIndex = 3
      _stmt.bindText(_argIndex, date)
      _argIndex = 4
      _stmt.bindText(_argIndex, bookId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, kind.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override fun observeDay(date: String): Flow<List<DailyKindWords>> {
    val _sql: String = """
        |
        |        SELECT kind AS kind,
        |               COALESCE(SUM(wordsAdded - wordsDeleted), 0) AS net
        |        FROM writing_daily_stats
        |        WHERE date = ?
        |        GROUP BY kind
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("writing_daily_stats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _result: MutableList<DailyKindWords> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyKindWords
          val _tmpKind: Int
          _tmpKind = _stmt.getLong(0).toInt()
          val _tmpNet: Long
          _tmpNet = _stmt.getLong(1)
          _item = DailyKindWords(kind = _tmpKind, net = _tmpNet)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeBookDay(date: String): Flow<List<TodayBookWords>> {
    val _sql: String = """
        |
        |        SELECT s.bookId AS bookId,
        |               COALESCE(b.title, d.title || '（已删除）', '已删除的书') AS title,
        |               COALESCE(SUM(
        |                   CASE WHEN s.kind = 0 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
        |               ), 0) AS chapterNet,
        |               COALESCE(SUM(
        |                   CASE WHEN s.kind = 1 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
        |               ), 0) AS relatedNet
        |        FROM writing_daily_stats s
        |        LEFT JOIN books b ON b.id = s.bookId
        |        LEFT JOIN deleted_books d ON d.bookId = s.bookId
        |        WHERE s.date = ?
        |        GROUP BY s.bookId, b.title, d.title
        |        ORDER BY title COLLATE NOCASE ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("writing_daily_stats", "books", "deleted_books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _result: MutableList<TodayBookWords> = mutableListOf()
        while (_stmt.step()) {
          val _item: TodayBookWords
          val _tmpBookId: String
          _tmpBookId = _stmt.getText(0)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(1)
          val _tmpChapterNet: Long
          _tmpChapterNet = _stmt.getLong(2)
          val _tmpRelatedNet: Long
          _tmpRelatedNet = _stmt.getLong(3)
          _item = TodayBookWords(bookId = _tmpBookId, title = _tmpTitle,
              chapterNet = _tmpChapterNet, relatedNet = _tmpRelatedNet)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRange(startDate: String, endDate: String): Flow<List<DailyRangeWords>> {
    val _sql: String = """
        |
        |        SELECT s.date AS date,
        |               COALESCE(SUM(
        |                   CASE WHEN s.kind = 0 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
        |               ), 0) AS chapterNet,
        |               COALESCE(SUM(
        |                   CASE WHEN s.kind = 1 THEN s.wordsAdded - s.wordsDeleted ELSE 0 END
        |               ), 0) AS relatedNet
        |        FROM writing_daily_stats s
        |        WHERE s.date BETWEEN ? AND ?
        |        GROUP BY s.date
        |        ORDER BY s.date ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("writing_daily_stats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, startDate)
        _argIndex = 2
        _stmt.bindText(_argIndex, endDate)
        val _result: MutableList<DailyRangeWords> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyRangeWords
          val _tmpDate: String
          _tmpDate = _stmt.getText(0)
          val _tmpChapterNet: Long
          _tmpChapterNet = _stmt.getLong(1)
          val _tmpRelatedNet: Long
          _tmpRelatedNet = _stmt.getLong(2)
          _item = DailyRangeWords(date = _tmpDate, chapterNet = _tmpChapterNet, relatedNet =
              _tmpRelatedNet)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun addWords(
    date: String,
    bookId: String,
    kind: Int,
    added: Long,
    deleted: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@WritingStatsDao_Impl.addWords(date, bookId, kind, added, deleted)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
