package com.teldera.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION"])
@Generated(value = ["androidx.room.RoomProcessor"])
public class WriterDatabase_Impl() : WriterDatabase() {
  private val _bookDao: Lazy<BookDao> = lazy {
    BookDao_Impl(this)
  }

  private val _chapterDao: Lazy<ChapterDao> = lazy {
    ChapterDao_Impl(this)
  }

  private val _writingStatsDao: Lazy<WritingStatsDao> = lazy {
    WritingStatsDao_Impl(this)
  }

  private val _deletedBookDao: Lazy<DeletedBookDao> = lazy {
    DeletedBookDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "c734830652d1e5a9f3e02ccb3ff4a20d", "4b4434cd5a62762dbf5fc1514a422564") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `tags` TEXT NOT NULL, `coverPath` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chapters` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `title` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `wordCount` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `kind` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chapters_bookId` ON `chapters` (`bookId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chapter_contents` (`chapterId` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`chapterId`), FOREIGN KEY(`chapterId`) REFERENCES `chapters`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `writing_daily_stats` (`date` TEXT NOT NULL, `bookId` TEXT NOT NULL, `kind` INTEGER NOT NULL, `wordsAdded` INTEGER NOT NULL, `wordsDeleted` INTEGER NOT NULL, PRIMARY KEY(`date`, `bookId`, `kind`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `deleted_books` (`bookId` TEXT NOT NULL, `title` TEXT NOT NULL, `deletedAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c734830652d1e5a9f3e02ccb3ff4a20d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `chapters`")
        connection.execSQL("DROP TABLE IF EXISTS `chapter_contents`")
        connection.execSQL("DROP TABLE IF EXISTS `writing_daily_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `deleted_books`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBooks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverPath", TableInfo.Column("coverPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks)
        val _existingBooks: TableInfo = TableInfo.read(connection, "books")
        if (!_infoBooks.equals(_existingBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |books(com.teldera.app.data.db.entity.BookEntity).
              | Expected:
              |""".trimMargin() + _infoBooks + """
              |
              | Found:
              |""".trimMargin() + _existingBooks)
        }
        val _columnsChapters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChapters.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("bookId", TableInfo.Column("bookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("wordCount", TableInfo.Column("wordCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("kind", TableInfo.Column("kind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChapters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysChapters.add(TableInfo.ForeignKey("books", "CASCADE", "NO ACTION", listOf("bookId"), listOf("id")))
        val _indicesChapters: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChapters.add(TableInfo.Index("index_chapters_bookId", false, listOf("bookId"), listOf("ASC")))
        val _infoChapters: TableInfo = TableInfo("chapters", _columnsChapters, _foreignKeysChapters, _indicesChapters)
        val _existingChapters: TableInfo = TableInfo.read(connection, "chapters")
        if (!_infoChapters.equals(_existingChapters)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chapters(com.teldera.app.data.db.entity.ChapterEntity).
              | Expected:
              |""".trimMargin() + _infoChapters + """
              |
              | Found:
              |""".trimMargin() + _existingChapters)
        }
        val _columnsChapterContents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChapterContents.put("chapterId", TableInfo.Column("chapterId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapterContents.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChapterContents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysChapterContents.add(TableInfo.ForeignKey("chapters", "CASCADE", "NO ACTION", listOf("chapterId"), listOf("id")))
        val _indicesChapterContents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChapterContents: TableInfo = TableInfo("chapter_contents", _columnsChapterContents, _foreignKeysChapterContents, _indicesChapterContents)
        val _existingChapterContents: TableInfo = TableInfo.read(connection, "chapter_contents")
        if (!_infoChapterContents.equals(_existingChapterContents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chapter_contents(com.teldera.app.data.db.entity.ChapterContentEntity).
              | Expected:
              |""".trimMargin() + _infoChapterContents + """
              |
              | Found:
              |""".trimMargin() + _existingChapterContents)
        }
        val _columnsWritingDailyStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWritingDailyStats.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWritingDailyStats.put("bookId", TableInfo.Column("bookId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWritingDailyStats.put("kind", TableInfo.Column("kind", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWritingDailyStats.put("wordsAdded", TableInfo.Column("wordsAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWritingDailyStats.put("wordsDeleted", TableInfo.Column("wordsDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWritingDailyStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWritingDailyStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWritingDailyStats: TableInfo = TableInfo("writing_daily_stats", _columnsWritingDailyStats, _foreignKeysWritingDailyStats, _indicesWritingDailyStats)
        val _existingWritingDailyStats: TableInfo = TableInfo.read(connection, "writing_daily_stats")
        if (!_infoWritingDailyStats.equals(_existingWritingDailyStats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |writing_daily_stats(com.teldera.app.data.db.entity.WritingDailyStatsEntity).
              | Expected:
              |""".trimMargin() + _infoWritingDailyStats + """
              |
              | Found:
              |""".trimMargin() + _existingWritingDailyStats)
        }
        val _columnsDeletedBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDeletedBooks.put("bookId", TableInfo.Column("bookId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeletedBooks.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeletedBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDeletedBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDeletedBooks: TableInfo = TableInfo("deleted_books", _columnsDeletedBooks, _foreignKeysDeletedBooks, _indicesDeletedBooks)
        val _existingDeletedBooks: TableInfo = TableInfo.read(connection, "deleted_books")
        if (!_infoDeletedBooks.equals(_existingDeletedBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |deleted_books(com.teldera.app.data.db.entity.DeletedBookEntity).
              | Expected:
              |""".trimMargin() + _infoDeletedBooks + """
              |
              | Found:
              |""".trimMargin() + _existingDeletedBooks)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "books", "chapters", "chapter_contents", "writing_daily_stats", "deleted_books")
  }

  public override fun clearAllTables() {
    super.performClear(true, "books", "chapters", "chapter_contents", "writing_daily_stats", "deleted_books")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BookDao::class, BookDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChapterDao::class, ChapterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WritingStatsDao::class, WritingStatsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeletedBookDao::class, DeletedBookDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun bookDao(): BookDao = _bookDao.value

  public override fun chapterDao(): ChapterDao = _chapterDao.value

  public override fun writingStatsDao(): WritingStatsDao = _writingStatsDao.value

  public override fun deletedBookDao(): DeletedBookDao = _deletedBookDao.value
}
