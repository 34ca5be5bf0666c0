/*
 * Prepares the process on launch by initialising the error bus and preference singletons in order,
 * then checking for missed backups. After that, housekeeping jobs run side by side on one IO
 * scope: backup cleanup, word-count backfill, and cleanup of stale imports, background images,
 * covers and exports. Each job is wrapped in runCatching, and the scope uses a SupervisorJob, so
 * one failing job neither crashes startup nor cancels the others.
 */
package com.teldera.app

import android.app.Application
import com.teldera.app.data.AppContainer
import com.teldera.app.data.CoverStore
import com.teldera.app.data.EditorBackgroundStore
import com.teldera.app.data.InputAssistPreferences
import com.teldera.app.data.LibraryOrder
import com.teldera.app.data.ReaderModePreferences
import com.teldera.app.data.WordCountBackfill
import com.teldera.app.ui.editor.EditorPersonalization
import com.teldera.app.ui.editor.TypesettingPreferences
import com.teldera.app.util.AppErrorBus
import com.teldera.app.util.ExportCache
import com.teldera.app.util.PrivacySettings
import com.teldera.app.util.backup.BackupScheduler
import com.teldera.app.util.backup.BackupStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Application 入口：手动 DI 容器。 */
class WriterApp : Application() {
    /**
     * This uses the default synchronized lazy, so background jobs that read it at the same time
     * share one instance.
     */
    val container by lazy { AppContainer(this) }

    /** 全局 IO 作用域：补算/清理等一次性后台任务，随进程存在。 */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // 全局错误总线：最先初始化。
        AppErrorBus.init(this)

        // 隐私设置在进程启动时初始化。
        PrivacySettings.ensureInit(this)

        // 书库排列方式在进程启动时恢复。
        LibraryOrder.ensureInit(this)

        // 输入辅助偏好在进程启动时恢复。
        InputAssistPreferences.ensureInit(this)

        // 阅读排版偏好在进程启动时恢复。
        ReaderModePreferences.ensureInit(this)
        TypesettingPreferences.ensureInit(this)

        // 自动备份：按需补做错过的定期备份。
        BackupScheduler.catchUpIfNeeded(this)

        // 清理备份存储。
        backgroundScope.launch {
            // runCatching swallows the exception, so a failure here is silent and never reaches
            // the scope's SupervisorJob.
            runCatching { BackupStore(this@WriterApp).cleanup() }
        }

        // 按需回填字数统计。
        backgroundScope.launch {
            runCatching { WordCountBackfill.runIfNeeded(this@WriterApp, container.repository) }
        }

        // 过期导入缓存兜底清理：删除超过 24 小时的 cacheDir imports 残留文件。
        backgroundScope.launch {
            runCatching {
                // 86,400,000 ms is 24 × 60 × 60 × 1000, so a file last modified 25 hours ago falls
                // below the cutoff and is deleted.
                val cutoff = System.currentTimeMillis() - 86_400_000L // 24 小时
                // listFiles returns null when the directory is missing or unreadable, and the job
                // then ends without deleting anything.
                val files = File(cacheDir, "imports").listFiles() ?: return@runCatching
                // Delete results are ignored, so a file that cannot be removed stays old and
                // matches again on the next launch.
                files.filter { it.lastModified() < cutoff }.forEach { it.delete() }
            }
        }

        // 恢复编辑器个性化偏好，并清理未使用的背景图。
        EditorPersonalization.ensureInit(this)
        // This job is launched after ensureInit, so the backgroundImage value passed in is the
        // restored preference.
        backgroundScope.launch {
            runCatching {
                EditorBackgroundStore.cleanupUnused(this@WriterApp, EditorPersonalization.backgroundImage.value)
            }
        }

        // 封面目录中存在文件时，交由仓库清理封面文件。
        backgroundScope.launch {
            runCatching {
                val store = CoverStore(this@WriterApp)
                if (store.hasAnyFile()) {
                    container.repository.cleanupCoverFiles()
                }
            }
        }

        // 启动时清理过期导出缓存。
        backgroundScope.launch {
            runCatching { ExportCache.prune(this@WriterApp) }
        }
    }
}
