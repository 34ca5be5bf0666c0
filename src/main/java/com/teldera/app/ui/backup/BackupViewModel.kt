/*
 * Drives the backup screen by holding one BackupUiState in a StateFlow and updating it from
 * coroutines that do storage work on the IO dispatcher. Zip backup takes two steps: startZipBackup
 * builds a temporary export into pendingZip, then savePendingZip copies it into the backup folder
 * and records it, or cancelPendingZip deletes it. startZipBackup, savePendingZip and
 * createSnapshot all return early while busyText is non-null, so none of them starts while another
 * is still running. Results and errors go into message, which the UI clears with consumeMessage.
 */
package com.teldera.app.ui.backup

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.util.ExportCache
import com.teldera.app.util.backup.BackupExporter
import com.teldera.app.util.backup.BackupScheduler
import com.teldera.app.util.backup.BackupSettings
import com.teldera.app.util.backup.BackupStore
import com.teldera.app.util.backup.SnapshotCreator
import com.teldera.app.util.backup.ZipBackupSaver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max

class BackupViewModel(
    private val repository: WriterRepository,
    context: Context,
) : ViewModel() {
    /**
     * Only the application context is kept, so the ViewModel holds no reference to the context it
     * was given.
     */
    private val appContext = context.applicationContext
    private val store = BackupStore(appContext)

    private val _state = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = _state.asStateFlow()

    /**
     * Reads the snapshot list on IO and the rest from BackupSettings, then clears loading.
     */
    fun refresh() {
        viewModelScope.launch {
            // lastSnapshotAt is the larger of the stored time and the first listed snapshot's
            // createdAt. An empty list contributes 0, so the stored time wins.
            val snapshots = withContext(Dispatchers.IO) { store.list() }
            _state.update {
                it.copy(
                    loading = false,
                    autoBackupEnabled = BackupSettings.isAutoEnabled(appContext),
                    snapshotCount = snapshots.size,
                    lastSnapshotAt = max(
                        BackupSettings.lastBackupAt(appContext),
                        snapshots.firstOrNull()?.createdAt ?: 0L,
                    ),
                    lastZipSavedAt = BackupSettings.lastZipSavedAt(appContext),
                    lastZipFileName = BackupSettings.lastZipFileName(appContext),
                    lastZipPath = BackupSettings.lastZipPath(appContext),
                    lastZipDisplayPath = BackupSettings.lastZipDisplayPath(appContext),
                )
            }
        }
    }

    /** 生成 zip 到临时文件，等待用户确认保存 */
    fun startZipBackup() {
        // A second tap while any job is running is ignored.
        if (_state.value.busyText != null) return
        // An earlier unsaved export is deleted before a new one replaces it, and savedZip is
        // cleared so the previous save result stops showing.
        _state.value.pendingZip?.let { ExportCache.delete(it.file) }
        _state.update { it.copy(busyText = "正在打包…", pendingZip = null, savedZip = null) }
        viewModelScope.launch {
            val books = withContext(Dispatchers.IO) { repository.booksForBackup() }
            // An empty shelf ends the job here without calling the exporter.
            if (books.isEmpty()) {
                _state.update { it.copy(busyText = null, message = "书架是空的，没有可以备份的内容") }
                return@launch
            }
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any exception from the build into a failed result. If the
                // exception has no message, the storage-space text is used as the reason.
                runCatching {
                    BackupExporter.build(appContext, books) { bookId ->
                        repository.chaptersForBackup(bookId)
                    }
                }
            }
            val exported = result.getOrNull()
            if (exported == null) {
                val reason = result.exceptionOrNull()?.message ?: "存储空间可能不足"
                _state.update { it.copy(busyText = null, message = "打包失败：$reason") }
                return@launch
            }
            // 等待用户确认保存（取消会清理临时文件）
            _state.update { it.copy(busyText = null, pendingZip = exported) }
        }
    }

    /** 把待保存的 zip 写入备份目录 */
    fun savePendingZip() {
        val pending = _state.value.pendingZip ?: return
        // Saving needs a pending export and no running job. If either check fails, nothing
        // happens.
        if (_state.value.busyText != null) return
        _state.update { it.copy(busyText = "正在保存到「${ZipBackupSaver.folderDisplayPath()}」…") }
        viewModelScope.launch {
            val saveResult = withContext(Dispatchers.IO) {
                runCatching { ZipBackupSaver.save(appContext, pending) }
            }
            val zip = saveResult.getOrNull()
            if (zip == null) {
                _state.update {
                    val reason = saveResult.exceptionOrNull()?.message ?: "存储空间可能不足"
                    it.copy(busyText = null, message = "保存失败：$reason")
                }
                return@launch
            }
            // The temporary file is deleted only after a successful save. On failure pendingZip
            // stays set, so the user can try saving again.
            ExportCache.delete(pending.file)
            val now = System.currentTimeMillis()
            // The saved zip's details are persisted, so a later refresh reads the same values that
            // are placed in state below.
            BackupSettings.markZipSaved(appContext, zip.fileName, zip.absolutePath, zip.displayPath, now)
            _state.update {
                it.copy(
                    lastZipSavedAt = now,
                    lastZipFileName = zip.fileName,
                    lastZipPath = zip.absolutePath,
                    lastZipDisplayPath = zip.displayPath,
                    busyText = null,
                    pendingZip = null,
                    savedZip = zip,
                )
            }
        }
    }

    /** 取消保存，清理临时备份文件 */
    fun cancelPendingZip() {
        // Does nothing when there is no pending export, so no cancel message appears in that case.
        _state.value.pendingZip?.let {
            ExportCache.delete(it.file)
            _state.update { s -> s.copy(pendingZip = null, message = "已取消保存，临时备份文件已删除") }
        }
    }

    /**
     * Clears only the state field. Unlike cancelPendingZip, it does not call ExportCache.delete.
     */
    fun dismissPendingAfterShare() { _state.update { it.copy(pendingZip = null) } }

    fun dismissSaved() { _state.update { it.copy(savedZip = null) } }

    /** 手动生成快照 */
    fun createSnapshot() {
        if (_state.value.busyText != null) return
        _state.update { it.copy(busyText = "正在生成备份…") }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The snapshot is tagged as a manual trigger, and its chapterCount is shown in the
                // success message.
                runCatching { SnapshotCreator(repository, store).create(BackupStore.TRIGGER_MANUAL) }
            }
            result.onSuccess { info ->
                _state.update {
                    it.copy(busyText = null, message = "已生成快照：${info.chapterCount} 条内容")
                }
            }.onFailure {
                // The failure message is fixed and does not include the exception's reason.
                _state.update { it.copy(busyText = null, message = "备份失败：存储空间可能不足") }
            }
            // Runs after success or failure, so the snapshot count and last backup time are
            // reloaded either way.
            refresh()
        }
    }

    fun setAutoBackup(enabled: Boolean) {
        // The setting is saved first. Enabling then runs any catch-up the scheduler needs, and
        // disabling cancels pending work.
        BackupSettings.setAutoEnabled(appContext, enabled)
        _state.update {
            it.copy(autoBackupEnabled = enabled, message = if (enabled) "自动备份已开启" else "自动备份已关闭")
        }
        if (enabled) {
            BackupScheduler.catchUpIfNeeded(appContext)
        } else {
            BackupScheduler.cancelPending(appContext)
        }
    }

    fun consumeMessage() { _state.update { it.copy(message = null) } }
}
