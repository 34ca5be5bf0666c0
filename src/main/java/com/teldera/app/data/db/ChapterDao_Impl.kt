/*
 * Implements ChapterDao on Room's SQLite driver. Inserts go through two adapters built in init,
 * one per table. Single statements are prepared, bound by position, stepped and closed in finally
 * inside performSuspending: writes as non-read-only and in a transaction, reads as read-only
 * without one. saveContent and reorder instead wrap the interface's default bodies in
 * performInTransactionSuspending, so their inner calls commit together. Chapter rows are mapped by
 * column name in __queryChapters, while the joined queries read fixed positions.
 */
package com.teldera.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.teldera.app.data.db.entity.ChapterContentEntity
import com.teldera.app.data.db.entity.ChapterEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChapterDao_Impl(
  __db: RoomDatabase,
) : ChapterDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChapterEntity: EntityInsertAdapter<ChapterEntity>

  private val __insertAdapterOfChapterContentEntity: EntityInsertAdapter<ChapterContentEntity>
  init {
    this.__db = __db
    // Binds all ten columns in the order they are listed in the INSERT; changing that list means
    // changing the bind positions as well.
    this.__insertAdapterOfChapterEntity = object : EntityInsertAdapter<ChapterEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `chapters` (`id`,`bookId`,`title`,`sortOrder`,`wordCount`,`pinned`,`kind`,`contentHash`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChapterEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.bookId)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.sortOrder.toLong())
        statement.bindLong(5, entity.wordCount)
        // Booleans are stored as 1 or 0. __queryChapters and chaptersWithContent read any nonzero
        // value back as true.
        statement.bindLong(6, if (entity.pinned) 1L else 0L)
        statement.bindLong(7, entity.kind.toLong())
        // bindText takes a non-null string, so every inserted chapter must carry a hash value.
        statement.bindText(8, entity.contentHash)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    // With OR REPLACE this adapter is an upsert: when a row for the same chapterId conflicts, the
    // new text replaces it.
    this.__insertAdapterOfChapterContentEntity = object : EntityInsertAdapter<ChapterContentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chapter_contents` (`chapterId`,`content`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChapterContentEntity) {
        statement.bindText(1, entity.chapterId)
        statement.bindText(2, entity.content)
      }
    }
  }

  public override suspend fun insertChapter(chapter: ChapterEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChapterEntity.insert(_connection, chapter)
  }

  public override suspend fun upsertContent(content: ChapterContentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChapterContentEntity.insert(_connection, content)
  }

  public override fun observeChapters(bookId: String, kind: Int): Flow<List<ChapterEntity>> {
    val _sql: String = "SELECT * FROM chapters WHERE bookId = ? AND kind = ? ORDER BY sortOrder, createdAt"
    // Only `chapters` is observed. The flow re-runs on chapter edits but not on a write that
    // touches only `chapter_contents`, such as a bare upsertContent.
    return createFlow(__db, false, arrayOf("chapters")) { _connection ->
      __queryChapters(_connection, _sql) { _stmt ->
        _stmt.bindText(1, bookId)
        _stmt.bindLong(2, kind.toLong())
      }
    }
  }

  public override suspend fun firstChapter(bookId: String, kind: Int): ChapterEntity? {
    // LIMIT 1 leaves at most one row, and firstOrNull turns an empty kind into null.
    val _sql: String = "SELECT * FROM chapters WHERE bookId = ? AND kind = ? ORDER BY sortOrder, createdAt LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      __queryChapters(_connection, _sql) { _stmt ->
        _stmt.bindText(1, bookId)
        _stmt.bindLong(2, kind.toLong())
      }.firstOrNull()
    }
  }

  public override suspend fun findById(id: String): ChapterEntity? {
    val _sql: String = "SELECT * FROM chapters WHERE id = ?"
    // Returns null when no chapter has this id.
    return performSuspending(__db, true, false) { _connection ->
      __queryChapters(_connection, _sql) { _stmt -> _stmt.bindText(1, id) }.firstOrNull()
    }
  }

  public override suspend fun chaptersMeta(bookId: String): List<ChapterEntity> {
    val _sql: String = "SELECT * FROM chapters WHERE bookId = ? ORDER BY kind, sortOrder"
    return performSuspending(__db, true, false) { _connection ->
      __queryChapters(_connection, _sql) { _stmt -> _stmt.bindText(1, bookId) }
    }
  }

  /**
   * The query selects a single column, so each row's title is at index 0.
   */
  public override suspend fun titlesForKind(bookId: String, kind: Int): List<String> {
    val _sql: String = "SELECT title FROM chapters WHERE bookId = ? AND kind = ? ORDER BY sortOrder"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, bookId)
        _stmt.bindLong(2, kind.toLong())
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

  public override suspend fun loadContent(chapterId: String): String? {
    val _sql: String = "SELECT content FROM chapter_contents WHERE chapterId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, chapterId)
        // Returns null both when the chapter has no content row and when its stored content is
        // NULL.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The aggregate always yields one row, and COALESCE turns an empty kind into -1. Example: sort
   * orders 0, 1 and 4 give 4, and adding one gives 5; an empty kind gives -1, and adding one gives
   * 0.
   */
  public override suspend fun maxSortOrder(bookId: String, kind: Int): Int {
    val _sql: String = "SELECT COALESCE(MAX(sortOrder), -1) FROM chapters WHERE bookId = ? AND kind = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, bookId)
        _stmt.bindLong(2, kind.toLong())
        // The else branch matters only if the statement returns no row, and it gives the same -1
        // as the COALESCE.
        if (_stmt.step()) _stmt.getLong(0).toInt() else -1
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the three fields derived from the content; saveContent calls this right after the
   * content upsert.
   */
  public override suspend fun updateContentInfo(
    chapterId: String,
    wordCount: Long,
    hash: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE chapters SET wordCount = ?, contentHash = ?, updatedAt = ? WHERE id = ?")
    try {
      _stmt.bindLong(1, wordCount)
      _stmt.bindText(2, hash)
      _stmt.bindLong(3, updatedAt)
      _stmt.bindText(4, chapterId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the interface's default body inside one transaction, so the content row and the chapter's
   * word count, hash and updatedAt are committed together or not at all.
   */
  public override suspend fun saveContent(
    chapterId: String,
    content: String,
    wordCount: Long,
    updatedAt: Long,
    hash: String,
  ): Unit = performInTransactionSuspending(__db) {
    // Calls ChapterDao's default implementation, which in turn calls this class's upsertContent
    // and updateContentInfo.
    super@ChapterDao_Impl.saveContent(chapterId, content, wordCount, updatedAt, hash)
  }

  public override suspend fun rename(
    chapterId: String,
    title: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE chapters SET title = ?, updatedAt = ? WHERE id = ?")
    try {
      _stmt.bindText(1, title)
      _stmt.bindLong(2, updatedAt)
      _stmt.bindText(3, chapterId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Takes three parameters: the book id, then the query twice, once for the title LIKE and once
   * for the content LIKE.
   */
  public override suspend fun search(bookId: String, query: String): List<ChapterSearchRow> {
    // The query is matched literally: `\`, `%` and `_` are escaped before it goes into LIKE.
    val _sql: String = """
        |SELECT c.id, c.title, c.wordCount, c.kind, cc.content FROM chapters c
        |LEFT JOIN chapter_contents cc ON cc.chapterId = c.id
        |WHERE c.bookId = ?
        |  AND (c.title LIKE '%' || REPLACE(REPLACE(REPLACE(?, '\', '\\'), '%', '\%'), '_', '\_') || '%' ESCAPE '\'
        |    OR cc.content LIKE '%' || REPLACE(REPLACE(REPLACE(?, '\', '\\'), '%', '\%'), '_', '\_') || '%' ESCAPE '\')
        |ORDER BY c.kind, c.sortOrder
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      __querySearchRows(_connection, _sql) { _stmt ->
        _stmt.bindText(1, bookId)
        // Each LIKE clause needs its own copy of the query. Example: "a_b" is escaped to "a\_b"
        // and wrapped as "%a\_b%", so "xa_by" matches but "axby" does not.
        _stmt.bindText(2, query)
        _stmt.bindText(3, query)
      }
    }
  }

  public override suspend fun allContent(bookId: String): List<ChapterSearchRow> {
    // Content is null for any chapter without a row in `chapter_contents`, because of the LEFT
    // JOIN.
    val _sql: String = "SELECT c.id, c.title, c.wordCount, c.kind, cc.content FROM chapters c " +
        "LEFT JOIN chapter_contents cc ON cc.chapterId = c.id WHERE c.bookId = ? ORDER BY c.kind, c.sortOrder"
    return performSuspending(__db, true, false) { _connection ->
      __querySearchRows(_connection, _sql) { _stmt -> _stmt.bindText(1, bookId) }
    }
  }

  public override suspend fun delete(chapterId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM chapters WHERE id = ?")
    try {
      _stmt.bindText(1, chapterId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * An id with no matching row updates nothing and raises no error.
   */
  public override suspend fun updateSortOrder(id: String, sortOrder: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE chapters SET sortOrder = ? WHERE id = ?")
    try {
      _stmt.bindLong(1, sortOrder.toLong())
      _stmt.bindText(2, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * All the sortOrder updates share one transaction, so a failure partway through rolls back every
   * index already written.
   */
  public override suspend fun reorder(orderedIds: List<String>): Unit = performInTransactionSuspending(__db) {
    super@ChapterDao_Impl.reorder(orderedIds)
  }

  /**
   * True is stored as 1 and false as 0.
   */
  public override suspend fun setPinned(chapterId: String, pinned: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE chapters SET pinned = ? WHERE id = ?")
    try {
      _stmt.bindLong(1, if (pinned) 1L else 0L)
      _stmt.bindText(2, chapterId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The caller chooses the sortOrder; all three columns change in a single UPDATE.
   */
  public override suspend fun moveToKind(
    chapterId: String,
    kind: Int,
    sortOrder: Int,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE chapters SET kind = ?, sortOrder = ?, updatedAt = ? WHERE id = ?")
    try {
      _stmt.bindLong(1, kind.toLong())
      _stmt.bindLong(2, sortOrder.toLong())
      _stmt.bindLong(3, updatedAt)
      _stmt.bindText(4, chapterId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Columns are read by fixed position, 0 to 9, in the order of the SELECT list. Adding or moving
   * a column there means renumbering these reads.
   */
  public override suspend fun chaptersWithContent(bookId: String): List<ChapterWithContent> {
    val _sql: String = "SELECT c.id, c.bookId, c.title, c.sortOrder, c.wordCount, c.pinned, c.kind, c.createdAt, c.updatedAt, " +
        "cc.content FROM chapters c LEFT JOIN chapter_contents cc ON cc.chapterId = c.id " +
        "WHERE c.bookId = ? ORDER BY c.kind, c.sortOrder"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, bookId)
        val _result: MutableList<ChapterWithContent> = mutableListOf()
        while (_stmt.step()) {
          _result.add(ChapterWithContent(
            id = _stmt.getText(0),
            bookId = _stmt.getText(1),
            title = _stmt.getText(2),
            sortOrder = _stmt.getLong(3).toInt(),
            wordCount = _stmt.getLong(4),
            pinned = _stmt.getLong(5).toInt() != 0,
            kind = _stmt.getLong(6).toInt(),
            createdAt = _stmt.getLong(7),
            updatedAt = _stmt.getLong(8),
            content = if (_stmt.isNull(9)) null else _stmt.getText(9),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the hash; word count and updatedAt stay as they are.
   */
  public override suspend fun updateContentHash(chapterId: String, hash: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE chapters SET contentHash = ? WHERE id = ?")
    try {
      _stmt.bindText(1, hash)
      _stmt.bindText(2, chapterId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Positions 0 to 3 match the SELECT list, and content is null when the chapter has no content
   * row.
   */
  public override suspend fun wordCountBackfillRows(bookId: String): List<WordCountBackfillRow> {
    val _sql: String = "SELECT c.id, c.contentHash, c.wordCount, cc.content FROM chapters c " +
        "LEFT JOIN chapter_contents cc ON cc.chapterId = c.id WHERE c.bookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, bookId)
        val _result: MutableList<WordCountBackfillRow> = mutableListOf()
        while (_stmt.step()) {
          _result.add(WordCountBackfillRow(
            id = _stmt.getText(0),
            contentHash = _stmt.getText(1),
            wordCount = _stmt.getLong(2),
            content = if (_stmt.isNull(3)) null else _stmt.getText(3),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * If the stored hash no longer equals contentHash, the WHERE matches no row. The call still
   * returns normally, with nothing written.
   */
  public override suspend fun updateWordCountIfUnchanged(
    id: String,
    wordCount: Long,
    contentHash: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE chapters SET wordCount = ? WHERE id = ? AND contentHash = ?")
    try {
      _stmt.bindLong(1, wordCount)
      _stmt.bindText(2, id)
      _stmt.bindText(3, contentHash)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** Runs [_sql] with [bind] and maps each row of `chapters` columns by name. */
  private inline fun __queryChapters(
    _connection: SQLiteConnection,
    _sql: String,
    bind: (SQLiteStatement) -> Unit,
  ): List<ChapterEntity> {
    // Prepared here and closed in finally, so the statement is released even when bind or a read
    // throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // bind runs before the column lookups, so the caller's parameters are set before the first
      // step.
      bind(_stmt)
      // Indexes are looked up by name once per query, so SELECT * may return the columns in any
      // order.
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
      val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _cursorIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
      val _cursorIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _cursorIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      // contentHash is read with getText and no null test, unlike content in the joined queries.
      val _cursorIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<ChapterEntity> = mutableListOf()
      // Produces one ChapterEntity per row; an empty result gives an empty list.
      while (_stmt.step()) {
        _result.add(ChapterEntity(
          id = _stmt.getText(_cursorIndexOfId),
          bookId = _stmt.getText(_cursorIndexOfBookId),
          title = _stmt.getText(_cursorIndexOfTitle),
          sortOrder = _stmt.getLong(_cursorIndexOfSortOrder).toInt(),
          wordCount = _stmt.getLong(_cursorIndexOfWordCount),
          pinned = _stmt.getLong(_cursorIndexOfPinned).toInt() != 0,
          kind = _stmt.getLong(_cursorIndexOfKind).toInt(),
          contentHash = _stmt.getText(_cursorIndexOfContentHash),
          createdAt = _stmt.getLong(_cursorIndexOfCreatedAt),
          updatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt),
        ))
      }
      // Returned from inside try, but finally still closes the statement before the list reaches
      // the caller.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps rows by position, so both search and allContent must select id, title, wordCount, kind
   * and content in that order.
   */
  private inline fun __querySearchRows(
    _connection: SQLiteConnection,
    _sql: String,
    bind: (SQLiteStatement) -> Unit,
  ): List<ChapterSearchRow> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      val _result: MutableList<ChapterSearchRow> = mutableListOf()
      while (_stmt.step()) {
        _result.add(ChapterSearchRow(
          id = _stmt.getText(0),
          title = _stmt.getText(1),
          wordCount = _stmt.getLong(2),
          kind = _stmt.getLong(3).toInt(),
          content = if (_stmt.isNull(4)) null else _stmt.getText(4),
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty, because these queries need no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
