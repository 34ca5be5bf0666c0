/*
 * Defines the Room database over five entity tables at schema version 8 and hands out one shared
 * instance per process. get builds the database on first use under a lock and caches it for later
 * calls. A version 7 database is upgraded by adding the deleted_books table. Any other version
 * without a registered migration is dropped and recreated empty.
 */
package com.teldera.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.teldera.app.data.db.entity.BookEntity
import com.teldera.app.data.db.entity.ChapterContentEntity
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.data.db.entity.DeletedBookEntity
import com.teldera.app.data.db.entity.WritingDailyStatsEntity

@Database(
    entities = [BookEntity::class, ChapterEntity::class, ChapterContentEntity::class, WritingDailyStatsEntity::class, DeletedBookEntity::class],
    version = 8,
    exportSchema = true,
)
abstract class WriterDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao
    abstract fun chapterDao(): ChapterDao
    abstract fun writingStatsDao(): WritingStatsDao
    abstract fun deletedBookDao(): DeletedBookDao

    companion object {
        /**
         * The column types, NOT NULL flags and primary key must match DeletedBookEntity, or Room's
         * schema check rejects the opened database. IF NOT EXISTS lets this statement run again
         * without error.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `deleted_books` (
                        `bookId` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `deletedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`bookId`)
                    )
                    """.trimIndent(),
                )
            }
        }

        @Volatile
        private var instance: WriterDatabase? = null

        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two databases. applicationContext keeps the singleton from holding on to a
         * shorter-lived context.
         */
        fun get(context: Context): WriterDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext, WriterDatabase::class.java, "wam.db",
            )
                .addMigrations(MIGRATION_7_8)
                // v7 -> v8 adds the deleted_books table; any other schema change
                // falls back to a destructive migration.
                .fallbackToDestructiveMigration(dropAllTables = true)
                .build().also { instance = it }
        }
    }
}
