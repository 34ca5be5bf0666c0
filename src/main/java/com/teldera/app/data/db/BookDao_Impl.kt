/*
 * Implements BookDao on Room's SQLite driver. Each method prepares its SQL on the connection Room
 * hands it, binds arguments by position, steps the statement and closes it in finally. Writes go
 * through performSuspending as non-read-only and inside a transaction, while one-shot reads are
 * read-only and run without one. The two observe methods return flows from createFlow, which
 * re-run their query when a listed table changes. Rows of `books` are mapped by __readBook, which
 * finds each column by name.
 */
package com.teldera.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.teldera.app.data.db.entity.BookEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BookDao_Impl(
  __db: RoomDatabase,
) : BookDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert. It supplies the INSERT SQL and binds a BookEntity's
   * six fields in column order.
   */
  private val __insertAdapterOfBookEntity: EntityInsertAdapter<BookEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBookEntity = object : EntityInsertAdapter<BookEntity>() {
      // With OR ABORT, an insert that breaks a table constraint fails with an error, and no
      // existing row is replaced.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `books` (`id`,`title`,`tags`,`coverPath`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.tags)
        val _tmpCoverPath: String? = entity.coverPath
        // bindText takes only a non-null string, so a null coverPath is bound as SQL NULL;
        // __readBook turns NULL back into null.
        if (_tmpCoverPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCoverPath)
        }
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
      }
    }
  }

  public override suspend fun insert(book: BookEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookEntity.insert(_connection, book)
  }

  /**
   * The LEFT JOIN keeps books that have no chapters. The kind != 3 test sits in ON rather than
   * WHERE, so leaving those chapters out never drops the book. Example: kind-0 chapters of 100 and
   * 250 words plus one kind-1 chapter of 40 words give chapterCount 2, totalWords 350 and
   * relatedWords 40.
   */
  public override fun observeBooksWithStats(): Flow<List<BookWithStats>> {
    val _sql: String = "SELECT b.*, " +
        "COUNT(CASE WHEN c.kind = 0 THEN c.id END) AS chapterCount, " +
        "COALESCE(SUM(CASE WHEN c.kind = 0 THEN c.wordCount ELSE 0 END), 0) AS totalWords, " +
        "COALESCE(SUM(CASE WHEN c.kind = 1 THEN c.wordCount ELSE 0 END), 0) AS relatedWords " +
        "FROM books b LEFT JOIN chapters c ON c.bookId = b.id AND c.kind != 3 " +
        "GROUP BY b.id ORDER BY b.updatedAt DESC"
    // The flow re-queries whenever `books` or `chapters` changes, so the counts follow chapter
    // edits as well as book edits.
    return createFlow(__db, true, arrayOf("books", "chapters")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The indexes of the three aggregate columns are found once, before the loop; the book
        // columns come from b.* and are looked up inside __readBook.
        val _cursorIndexOfChapterCount: Int = getColumnIndexOrThrow(_stmt, "chapterCount")
        val _cursorIndexOfTotalWords: Int = getColumnIndexOrThrow(_stmt, "totalWords")
        val _cursorIndexOfRelatedWords: Int = getColumnIndexOrThrow(_stmt, "relatedWords")
        val _result: MutableList<BookWithStats> = mutableListOf()
        while (_stmt.step()) {
          val _tmpBook: BookEntity = __readBook(_stmt)
          _result.add(BookWithStats(_tmpBook, _stmt.getLong(_cursorIndexOfChapterCount).toInt(),
              _stmt.getLong(_cursorIndexOfTotalWords), _stmt.getLong(_cursorIndexOfRelatedWords)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no book has this id, and emits a new value after any change to `books`.
   */
  public override fun observeBook(id: String): Flow<BookEntity?> {
    val _sql: String = "SELECT * FROM books WHERE id = ?"
    return createFlow(__db, false, arrayOf("books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        if (_stmt.step()) __readBook(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findById(id: String): BookEntity? {
    val _sql: String = "SELECT * FROM books WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        if (_stmt.step()) __readBook(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so the list comes back in whatever order SQLite returns.
   */
  public override suspend fun allBooks(): List<BookEntity> {
    val _sql: String = "SELECT * FROM books"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<BookEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readBook(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IS NOT NULL filter lets getText read every row without a null check.
   */
  public override suspend fun coverPaths(): List<String> {
    val _sql: String = "SELECT coverPath FROM books WHERE coverPath IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Passing null clears the cover. Like every update here, it also sets updatedAt to now, which
   * moves the book in observeBooksWithStats order. An id with no row changes nothing and raises no
   * error.
   */
  public override suspend fun updateCover(
    id: String,
    path: String?,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE books SET coverPath = ?, updatedAt = ? WHERE id = ?")
    try {
      if (path == null) {
        _stmt.bindNull(1)
      } else {
        _stmt.bindText(1, path)
      }
      _stmt.bindLong(2, now)
      _stmt.bindText(3, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun rename(
    id: String,
    title: String,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE books SET title = ?, updatedAt = ? WHERE id = ?")
    try {
      _stmt.bindText(1, title)
      _stmt.bindLong(2, now)
      _stmt.bindText(3, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateInfo(
    id: String,
    title: String,
    tags: String,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE books SET title = ?, tags = ?, updatedAt = ? WHERE id = ?")
    try {
      _stmt.bindText(1, title)
      _stmt.bindText(2, tags)
      _stmt.bindLong(3, now)
      _stmt.bindText(4, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateTags(
    id: String,
    tags: String,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE books SET tags = ?, updatedAt = ? WHERE id = ?")
    try {
      _stmt.bindText(1, tags)
      _stmt.bindLong(2, now)
      _stmt.bindText(3, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only updatedAt. This moves the book to the front of observeBooksWithStats, which sorts
   * by updatedAt descending.
   */
  public override suspend fun touch(id: String, now: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE books SET updatedAt = ? WHERE id = ?")
    try {
      _stmt.bindLong(1, now)
      _stmt.bindText(2, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM books WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** Reads the `books` columns of the current row by name. */
  private fun __readBook(_stmt: SQLiteStatement): BookEntity {
    // Kept in a local because the coverPath column is read twice: once for the null test and once
    // for the text.
    val _cursorIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
    return BookEntity(
      id = _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
      title = _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
      tags = _stmt.getText(getColumnIndexOrThrow(_stmt, "tags")),
      coverPath = if (_stmt.isNull(_cursorIndexOfCoverPath)) null else _stmt.getText(_cursorIndexOfCoverPath),
      createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
      updatedAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
    )
  }

  public companion object {
    /**
     * Empty, because none of these queries needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
