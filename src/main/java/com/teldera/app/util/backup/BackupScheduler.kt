/*
 * Checks whether an automatic backup is overdue and, if so, enqueues a single BackupWorker run
 * under one unique work name. That run waits until battery and storage are not low. Because the
 * policy is REPLACE, repeated calls leave only the latest request under that name, and
 * cancelPending cancels it by the same name.
 */
package com.teldera.app.util.backup

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * 只承担一件事：距上次备份已满一天时补跑一次自动备份。
 *
 * 补跑使用 OneTime 任务（ExistingWorkPolicy.REPLACE，可反复入队）。
 */
object BackupScheduler {

    private const val CATCH_UP_NAME = "TeldeRa_auto_backup_catch_up"

    private const val INTERVAL_HOURS = 24L  // 仅供 catchUpIfNeeded 对比用

    private val constraints = Constraints.Builder()
        .setRequiresBatteryNotLow(true)
        .setRequiresStorageNotLow(true)
        .build()

    /**
     * 如果自上次备份已经过了一天，且用户开启了自动备份，立刻异步补跑一次。
     */
    fun catchUpIfNeeded(context: Context) {
        if (!BackupSettings.isAutoEnabled(context)) return
        val last = BackupSettings.lastBackupAt(context)
        val cycleMs = TimeUnit.HOURS.toMillis(INTERVAL_HOURS)
        // If the last backup was 10 hours ago, then 36,000,000 < 86,400,000 and nothing is queued,
        // while a last value of 0 always passes.
        if (System.currentTimeMillis() - last < cycleMs) return
        enqueueOneTime(context)
    }

    /** 取消尚未执行的补跑备份工作。 */
    fun cancelPending(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(CATCH_UP_NAME)
    }

    private fun enqueueOneTime(context: Context) {
        val req = OneTimeWorkRequest.Builder(BackupWorker::class.java)
            .setConstraints(constraints)
            .build()
        // REPLACE cancels any pending or running work under this name before enqueuing the new
        // request.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(CATCH_UP_NAME, ExistingWorkPolicy.REPLACE, req)
    }
}
