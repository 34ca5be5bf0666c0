/*
 * Gets the writer database once and passes its four DAOs, the database itself and a cover store
 * into one repository, which is the only member exposed to callers.
 */
package com.teldera.app.data

import android.content.Context
import com.teldera.app.data.db.WriterDatabase

class AppContainer(context: Context) {
    private val database = WriterDatabase.get(context)
    private val coverStore = CoverStore(context)
    val repository = WriterRepository(
        bookDao = database.bookDao(),
        chapterDao = database.chapterDao(),
        statsDao = database.writingStatsDao(),
        deletedBookDao = database.deletedBookDao(),
        coverStore = coverStore,
        database = database
    )
}
