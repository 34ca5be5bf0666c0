/*
 * Runs one automatic backup as a WorkManager job. It fails if the application is not a WriterApp,
 * and succeeds without doing anything when the auto switch is off. Otherwise it runs cleanup under
 * the backup lock, then creates an "auto" snapshot after the lock is released. Any Throwable
 * returns retry.
 */
package com.teldera.app.util.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.teldera.app.WriterApp

/**
 * 自动备份 Worker：先清理快照目录，再创建一份 "auto" 快照。
 * 任何异常都吞掉，交给 WorkManager 的 backoff 重试。
 *
 * 每次执行前先再确认一次总开关，关了就直接成功不干活。
 */
class BackupWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? WriterApp ?: return Result.failure()
        // 开关关闭 → 直接成功不干活
        if (!BackupSettings.isAutoEnabled(applicationContext)) return Result.success()
        return try {
            val snapshots = BackupStore(applicationContext)
            snapshots.cleanup()
            val repo = app.container.repository
            SnapshotCreator(repo, snapshots).create(BackupStore.TRIGGER_AUTO)
            Result.success()
        } catch (e: Throwable) {
            // 任何异常交给 WorkManager 的 backoff 重试
            Result.retry()
        }
    }
}
