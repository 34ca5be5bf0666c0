/*
 * Checks that BackupScheduler enqueues BackupWorker only once auto backup is enabled, that running
 * the worker makes an automatic snapshot, and that a fresh backup keeps catch-up from enqueuing
 * again. WorkManager runs in its test mode, and the worker is run directly instead of through the
 * queue.
 */
package com.teldera.app.util.backup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under the manifest's WriterApp, which BackupWorker needs for its repository. */
@RunWith(RobolectricTestRunner::class)
class BackupWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun catchUpEnqueuesTheWorkerWhichMakesAnAutoSnapshot() = runBlocking {
        // The test WorkManager must be set up before WorkManager.getInstance is called in this
        // test.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        BackupScheduler.catchUpIfNeeded(context)
        // Work is looked up by the worker's class name, the tag under which the enqueued request
        // is found below.
        val tag = BackupWorker::class.java.name
        // Auto backup is off by default, so nothing is enqueued yet.
        assertEquals(0, WorkManager.getInstance(context).getWorkInfosByTag(tag).get().size)
        BackupSettings.setAutoEnabled(context, true)
        BackupScheduler.catchUpIfNeeded(context)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), WorkManager.getInstance(context).getWorkInfosByTag(tag).get().map { it.state })

        // Runs doWork directly, apart from the request that sits in the queue.
        val result = TestListenableWorkerBuilder<BackupWorker>(context).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(listOf(BackupStore.TRIGGER_AUTO), BackupStore(context).list().map { it.trigger })
        // A backup made just now means no catch-up is due.
        BackupScheduler.cancelPending(context)
        BackupScheduler.catchUpIfNeeded(context)
        // Only the cancelled request remains, so the second catch-up enqueued nothing.
        assertEquals(listOf(WorkInfo.State.CANCELLED), WorkManager.getInstance(context).getWorkInfosByTag(tag).get().map { it.state })
    }
}
