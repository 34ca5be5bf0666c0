/*
 * Reads and writes the deleted_books table, and the writing_daily_stats rows of books that no
 * longer exist in books, through Room's suspending connection helpers. Writes run through
 * performSuspending on a writable connection inside a transaction. clearStats wraps the
 * interface's own clearStats in a single transaction. observeDeletedBooks returns a Flow that
 * re-runs its query whenever any of the three tables it reads changes. Each query written out here
 * is prepared on the given connection, bound with 1-based indexes and closed in a finally block,
 * so a failing step does not leave it open.
 */
package com.teldera.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.teldera.app.data.db.entity.DeletedBookEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["LocalVariableName", "MemberVisibilityCanBePrivate", "FunctionName"])
@SuppressWarnings(value = ["unchecked", "deprecation", "removal"])
public class DeletedBookDao_Impl(
  __db: RoomDatabase,
) : DeletedBookDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDeletedBookEntity: EntityInsertAdapter<DeletedBookEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE means a second insert for the same bookId overwrites the earlier title and
    // deletedAt instead of failing. bind fills the three placeholders in the column order of the
    // query.
    this.__insertAdapterOfDeletedBookEntity = object : EntityInsertAdapter<DeletedBookEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `deleted_books` (`bookId`,`title`,`deletedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DeletedBookEntity) {
        statement.bindText(1, entity.bookId)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.deletedAt)
      }
    }
  }

  /**
   * The second and third arguments ask for a writable connection inside a transaction.
   */
  public override suspend fun insert(deleted: DeletedBookEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfDeletedBookEntity.insert(_connection, deleted)
  }

  /**
   * Any writes made by the inherited clearStats commit together, or roll back together if it
   * throws.
   */
  public override suspend fun clearStats(bookIds: List<String>): Unit =
      performInTransactionSuspending(__db) {
    super@DeletedBookDao_Impl.clearStats(bookIds)
  }

  public override suspend fun hasStats(bookId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM writing_daily_stats WHERE bookId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookId)
        val _result: Boolean
        // SELECT EXISTS yields one row holding 0 or 1, so the else branch only covers a result
        // with no row. For example, a book with three stats rows gives 1 and returns true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeDeletedBooks(): Flow<List<DeletedBookRow>> {
    // Keeps stats rows whose bookId has no books row and attaches the deletion record if one
    // exists. A missing record gives the fixed placeholder title and a null deletedAt. Rows come
    // with recorded deletions first, newest deletedAt first, then by latest stats date. For
    // example, a record deleted at 200 sorts before one deleted at 100, and both sort before a
    // book with no record.
    val _sql: String = """
        |
        |        SELECT s.bookId AS bookId,
        |               COALESCE(d.title, '未知书名') AS title,
        |               d.deletedAt AS deletedAt,
        |               MIN(s.date) AS firstDate,
        |               MAX(s.date) AS lastDate,
        |               COALESCE(SUM(s.wordsAdded - s.wordsDeleted), 0) AS netWords
        |        FROM writing_daily_stats s
        |        LEFT JOIN deleted_books d ON d.bookId = s.bookId
        |        LEFT JOIN books b ON b.id = s.bookId
        |        WHERE b.id IS NULL
        |        GROUP BY s.bookId, d.title, d.deletedAt
        |        ORDER BY (d.deletedAt IS NULL) ASC, d.deletedAt DESC, MAX(s.date) DESC
        |        
        """.trimMargin()
    // Listing all three tables makes the Flow re-query after a change to any of them, such as a
    // book being added back to books.
    return createFlow(__db, false, arrayOf("writing_daily_stats", "deleted_books", "books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<DeletedBookRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeletedBookRow
          val _tmpBookId: String
          _tmpBookId = _stmt.getText(0)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(1)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(2)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(2)
          }
          val _tmpFirstDate: String
          _tmpFirstDate = _stmt.getText(3)
          val _tmpLastDate: String
          _tmpLastDate = _stmt.getText(4)
          val _tmpNetWords: Long
          _tmpNetWords = _stmt.getLong(5)
          _item = DeletedBookRow(_tmpBookId,_tmpTitle,_tmpDeletedAt,_tmpFirstDate,_tmpLastDate,_tmpNetWords)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteStats(bookIds: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM writing_daily_stats WHERE bookId IN (")
    val _inputSize: Int = bookIds.size
    // Adds one placeholder per id, and the ids are bound in list order below. Two ids give IN
    // (?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in bookIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteRecords(bookIds: List<String>): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM deleted_books WHERE bookId IN (")
    val _inputSize: Int = bookIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // A record is removed only when deletedAt is 0 or equals the current updatedAt of the books
    // row with that id. If no such book exists, the subquery is NULL and only a record with
    // deletedAt 0 is removed. For example, a record with deletedAt 500 is removed when the book's
    // updatedAt is 500 and kept when it is 600.
    _stringBuilder.append(") AND (deletedAt = 0 OR deletedAt = (SELECT updatedAt FROM books WHERE books.id = deleted_books.bookId))")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in bookIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteRecord(bookId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM deleted_books WHERE bookId = ? AND (deletedAt = 0 OR deletedAt = (SELECT updatedAt FROM books WHERE id = ?))"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, bookId)
      _argIndex = 2
      _stmt.bindText(_argIndex, bookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because this DAO uses no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
