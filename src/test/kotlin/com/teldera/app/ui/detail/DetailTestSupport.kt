package com.teldera.app.ui.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.room.Room
import com.teldera.app.data.CoverStore
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.WriterDatabase

/** A repository over a fresh in-memory database. */
internal fun testRepository(context: Context): WriterRepository {
    val db = Room.inMemoryDatabaseBuilder(context, WriterDatabase::class.java).build()
    return WriterRepository(
        db.bookDao(), db.chapterDao(), db.writingStatsDao(), db.deletedBookDao(), CoverStore(context), db
    )
}

/** Answers every launched picker at once with [uri]. */
internal class FakeResults(var uri: Uri?) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(
            requestCode: Int,
            contract: ActivityResultContract<I, O>,
            input: I,
            options: ActivityOptionsCompat?
        ) {
            dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
