package com.teldera.app.util

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.room.Room
import com.teldera.app.data.CoverStore
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.WriterDatabase
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf

/** An in-memory database and the repository over it, for one test. */
class TestRepo(context: Context) {
    val db: WriterDatabase = Room.inMemoryDatabaseBuilder(context, WriterDatabase::class.java).build()
    val repo = WriterRepository(db.bookDao(), db.chapterDao(), db.writingStatsDao(), db.deletedBookDao(), CoverStore(context), db)

    /** Titles and contents of one kind, in sort order. */
    suspend fun items(bookId: String, kind: Int): List<Pair<String, String>> =
        repo.chaptersForBackup(bookId).filter { it.kind == kind }.sortedBy { it.sortOrder }.map { it.title to it.content.orEmpty() }
}

/** A ZIP holding the given (name, text) entries as UTF-8. */
fun zipOf(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zos ->
        entries.forEach { (name, text) ->
            zos.putNextEntry(ZipEntry(name))
            zos.write(text.toByteArray())
            zos.closeEntry()
        }
    }
}.toByteArray()

/** FileProvider caches its roots statically, while each Robolectric test has a new cache dir: forget them. */
fun resetFileProviderRoots() =
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }

/** Waits up to 5 s for [text], letting the main looper's delayed work run meanwhile. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(5_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
