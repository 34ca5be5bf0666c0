/*
 * Holds the state of the backup history screen in one StateFlow and runs listing, verifying,
 * deleting and restoring of snapshots on the IO dispatcher. busyText doubles as a guard, so verify
 * and restore refuse to start while either is running; delete does not check it. Messages, verify
 * reports and restore warnings stay in state until the matching dismiss or consume call clears
 * them.
 */
package com.teldera.app.ui.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.util.backup.BackupStore
import com.teldera.app.util.backup.SnapshotParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BackupHistoryViewModel(
  private val repository: WriterRepository,
  private val store: BackupStore,
) : ViewModel() {
  private val _state = MutableStateFlow(BackupHistoryUiState())
  val state: StateFlow<BackupHistoryUiState> = _state.asStateFlow()

  /**
   * The first list load is what switches loading to false.
   */
  init { refresh() }

  fun refresh() {
    viewModelScope.launch {
      val list = withContext(Dispatchers.IO) { store.list() }
      _state.update { it.copy(loading = false, snapshots = list) }
    }
  }

  fun verify(snapshotId: String) {
    // The check and the set of busyText both run on the caller's thread before launch, so a second
    // tap while busy is dropped.
    if (_state.value.busyText != null) return
    _state.update { it.copy(busyText = "正在校验…") }
    viewModelScope.launch {
      val report = withContext(Dispatchers.IO) { store.verify(snapshotId) }
      _state.update { it.copy(busyText = null, verifyReport = report) }
    }
  }

  fun dismissVerifyReport() = _state.update { it.copy(verifyReport = null) }

  fun delete(snapshotId: String) {
    viewModelScope.launch {
      withContext(Dispatchers.IO) { store.deleteAndGc(snapshotId) }
      _state.update { it.copy(message = "已删除快照") }
      // Reloads the list so the deleted snapshot disappears after the message is posted.
      refresh()
    }
  }

  /**
   * Parses the snapshot and imports its books while holding the backup lock.
   */
  fun restore(snapshotId: String) {
    if (_state.value.busyText != null) return
    // Clears the previous restore's warnings so they are not shown alongside the new result.
    _state.update { it.copy(busyText = "正在恢复…", restoreWarnings = emptyList()) }
    viewModelScope.launch {
      val outcome = withContext(Dispatchers.IO) {
        // Exceptions from parsing, import or the lock become a Failure, so busyText is reset in
        // both branches.
        runCatching {
          store.withBackupLock {
            val batch = SnapshotParser.parse(snapshotId, store)
            val result = repository.importBooks(batch.books)
            RestoreOutcome(result, batch.warnings)
          }
        }
      }
      outcome
        .onSuccess { restored ->
          val imported = restored.imported
          val detail = buildString {
            append("已恢复 ").append(imported.titles.size).append(" 本")
            // With 3 titles and copiedCount 1, the detail reads the restored count 3 followed by
            // the bracketed count 1.
            if (imported.copiedCount > 0) append("（").append(imported.copiedCount).append(" 本作为副本）")
            if (restored.warnings.isNotEmpty()) append("，有内容被跳过")
          }
          _state.update { it.copy(busyText = null, message = detail, restoreWarnings = restored.warnings) }
        }
        .onFailure { e ->
          _state.update { it.copy(busyText = null, message = e.message ?: "恢复失败：文件可能已损坏") }
        }
    }
  }

  fun dismissRestoreWarnings() = _state.update { it.copy(restoreWarnings = emptyList()) }

  /**
   * Clears the message so the UI shows it only once.
   */
  fun consumeMessage() = _state.update { it.copy(message = null) }
}
