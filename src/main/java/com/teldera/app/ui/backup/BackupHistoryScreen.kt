/*
 * Shows the local backup snapshots from BackupHistoryViewModel's state and turns card actions into
 * view-model calls. Restore and delete first store the chosen snapshot in local state, which opens
 * a confirm dialog, and only that dialog's confirm button calls the view model. Verify runs at
 * once. Its report, restore warnings, one-shot messages and a busy text all arrive through the
 * state flow, each driving its own dialog or toast. Several dialogs can be composed at the same
 * time, since each depends on its own value.
 */
package com.teldera.app.ui.backup

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldera.app.data.WriterRepository
import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.util.backup.BackupStore
import com.teldera.app.util.backup.SnapshotInfo

/** 备份历史：列出本地快照，可恢复、校验、删除。 */
@Composable
fun BackupHistoryScreen(
    repository: WriterRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The factory runs only when no view model of this type exists for the current owner, so the
    // repository and store are captured once. The store gets the application context rather than
    // this screen's context.
    val viewModel: BackupHistoryViewModel = viewModel {
        BackupHistoryViewModel(repository, BackupStore(context.applicationContext))
    }
    // Collected only while the lifecycle is at least STARTED, so updates pause while the screen is
    // in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A non-null value opens the restore confirm dialog for that snapshot; null closes it.
    val restoreTarget = remember { mutableStateOf<SnapshotInfo?>(null) }
    // Works the same way for delete; both targets are remembered in composition only.
    val deleteTarget = remember { mutableStateOf<SnapshotInfo?>(null) }

    // The effect is keyed on the text, so it restarts when the text changes. consumeMessage clears
    // the text after the toast, so a recomposition does not show it again.
    state.message?.let { message ->
        LaunchedEffect(message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }

    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = backupHistoryTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            )
        },
    ) { padding ->
        val items = state.snapshots
        // The cases are checked in order: while loading, the spinner wins even if snapshots are
        // already present; after that, an empty list shows the placeholder.
        when {
            state.loading -> Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            items.isEmpty() -> Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有快照", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                modifier = Modifier.padding(padding).fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys must differ between snapshots, because lazy lists reject duplicate keys.
                // Every item gets a null content type, so all rows share one type.
                items(items, key = { it.id }, contentType = { null }) { snapshot ->
                    // Restore and delete only record this row's snapshot; the dialogs act on it later.
                    SnapshotCard(
                        info = snapshot,
                        onRestore = { restoreTarget.value = snapshot },
                        onVerify = { viewModel.verify(snapshot.id) },
                        onDelete = { deleteTarget.value = snapshot },
                    )
                }
            }
        }
    }

    // The body names the snapshot's time and book count. Confirm clears the target before starting
    // the restore, so this dialog closes at once.
    restoreTarget.value?.let { snapshot ->
        AlertDialog(
            onDismissRequest = { restoreTarget.value = null },
            title = restoreBackupTitle,
            text = {
                Text("把 ${formatBackupTime(snapshot.createdAt)} 的快照（${snapshot.bookCount} 本书）恢复到书架？书架上已有的书不会被覆盖，同一本书会作为副本加入。")
            },
            confirmButton = {
                TextButton(onClick = { restoreTarget.value = null; viewModel.restore(snapshot.id) }, content = confirmRestoreButtonText)
            },
            dismissButton = { TextButton(onClick = { restoreTarget.value = null }, content = cancelButtonText) },
        )
    }

    // Follows the restore pattern: cancel and outside taps only clear the target, while confirm
    // clears it and calls delete.
    deleteTarget.value?.let { snapshot ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = deleteBackupTitle,
            text = { Text("删除 ${formatBackupTime(snapshot.createdAt)} 的快照？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = { deleteTarget.value = null; viewModel.delete(snapshot.id) }, content = confirmDeleteButtonText)
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }, content = cancelDeleteButtonText) },
        )
    }

    // Shown while verifyReport is non-null; both the button and an outside tap dismiss it through
    // the view model.
    state.verifyReport?.let { report ->
        AlertDialog(
            onDismissRequest = viewModel::dismissVerifyReport,
            title = { Text(if (report.ok) "校验通过" else "快照已损坏") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The manifest state and totalFiles always print. The missing and corrupted
                    // lines appear only when their lists are non-empty, each list joined with "、".
                    Text("清单：${if (report.manifestOk) "完好" else "损坏"} · 共 ${report.totalFiles} 个文件")
                    if (report.missing.isNotEmpty()) Text("缺少 ${report.missing.size} 个：${report.missing.joinToString("、")}")
                    if (report.corrupted.isNotEmpty()) Text("损坏 ${report.corrupted.size} 个：${report.corrupted.joinToString("、")}")
                }
            },
            confirmButton = { TextButton(onClick = viewModel::dismissVerifyReport, content = gotItButtonText) },
        )
    }

    // Stays open until dismissRestoreWarnings empties the list. Each warning gets its own line,
    // and the column scrolls when the list is long.
    if (state.restoreWarnings.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = viewModel::dismissRestoreWarnings,
            title = restoreDoneSkippedText,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    state.restoreWarnings.forEach { Text("· $it", style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::dismissRestoreWarnings, content = gotItDialogButtonText) },
        )
    }

    // Back presses and outside taps are ignored; the dialog closes when busyText clears.
    state.busyText?.let { busy ->
        AlertDialog(
            onDismissRequest = { },
            confirmButton = emptyContent,
            title = pleaseWaitText,
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator()
                    Spacer(Modifier.width(12.dp))
                    Text(busy)
                }
            },
        )
    }
}

/** 一份快照：时间、来源、书与内容数量，以及恢复 / 校验 / 删除。 */
@Composable
fun SnapshotCard(
    info: SnapshotInfo,
    onRestore: () -> Unit,
    onVerify: () -> Unit,
    onDelete: () -> Unit,
) {
    // The subtitle labels only TRIGGER_AUTO as automatic; any other trigger value shows as manual.
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
            Text(formatBackupTime(info.createdAt), style = MaterialTheme.typography.titleMedium)
            Text(
                "${if (info.trigger == BackupStore.TRIGGER_AUTO) "自动" else "手动"} · " +
                    "${info.bookCount} 本书 · ${info.chapterCount} 条内容",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The three actions sit right-aligned in one row, in restore, verify, delete order.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onRestore, content = restoreButtonText)
                TextButton(onClick = onVerify, content = verifyButtonText)
                TextButton(onClick = onDelete, content = deleteButtonText)
            }
        }
    }
}
