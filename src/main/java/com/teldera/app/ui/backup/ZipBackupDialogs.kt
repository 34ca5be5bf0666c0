/*
 * Shows the dialogs of a ZIP backup flow: a choice dialog for a generated ZIP that is not yet
 * saved, a result dialog after saving, and a blocking progress dialog. Each dialog is driven by
 * BackupUiState, and while busyText is set the pending and saved dialogs are hidden so only the
 * progress dialog shows. Saving passes through a storage-permission check on older Android before
 * calling onSave. Sharing opens a system chooser and reports failures with a toast, and
 * BackupPathBlock and copyBackupPath show and copy the saved file's location.
 */
package com.teldera.app.ui.backup

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.teldera.app.util.backup.BackupExporter
import com.teldera.app.util.backup.BackupResult
import com.teldera.app.util.backup.SavedZip
import com.teldera.app.util.backup.ZipBackupSaver

/**
 * The caller owns all state changes through the callbacks: onSave does the write, onCancelPending
 * and onDismissSaved close dialogs, and onShared runs only after a share chooser for the pending
 * ZIP was started.
 */
@Composable
fun ZipBackupDialogs(
    state: BackupUiState,
    onSave: () -> Unit,
    onCancelPending: () -> Unit,
    onShared: () -> Unit,
    onDismissSaved: () -> Unit,
) {
    val context = LocalContext.current
    // The permission result re-enters the same save path. If granted, onSave runs as if the
    // permission had been held. If denied, only a toast appears and the pending dialog stays open,
    // so the user can retry or share instead.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            onSave()
        } else {
            Toast.makeText(context, "没有存储权限，无法保存到下载目录", Toast.LENGTH_LONG).show()
        }
    }
    // On API 29 and above the check is skipped and onSave runs at once. On API 28 or lower with
    // the permission already held, onSave also runs directly. Otherwise the launcher asks, and its
    // callback continues the save.
    val requestSaveZip: () -> Unit = {
        // Android 9 and below need the storage permission to write into the downloads folder
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            onSave()
        }
    }
    // takeUnless yields null while busyText is non-null, so the choice dialog vanishes during work
    // and reappears if pendingZip is still set once busyText clears.
    val pending = state.pendingZip.takeUnless { state.busyText != null }
    if (pending != null) {
        // Tapping outside or pressing back calls the same onCancelPending as the 取消 button, so
        // dismissal and cancel are handled alike.
        AlertDialog(
            onDismissRequest = onCancelPending,
            title = { Text("不保存 ZIP，发送到哪儿？") },
            text = {
                Column {
                    Text(
                        "${pending.bookCount} 本书 · ${pending.chapterCount} 条内容",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "文件还没有写入手机。点「保存到本地」会存到「${ZipBackupSaver.folderDisplayPath()}」；点「取消」会删除这次生成的文件。" +
                            "重要提示：保存到本地的 ZIP 备份文件不会随 App 卸载消失，App 也不会自动清理这些文件，请及时手动清理您不需要的 ZIP 备份文件。",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    // requestSaveZip may call onSave directly or only after the permission prompt,
                    // depending on API level and the current grant.
                    OutlinedButton(
                        onClick = requestSaveZip,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("保存到本地（${ZipBackupSaver.folderDisplayPath()}）") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { sharePendingZip(context, pending, onShared) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("分享到钉钉 / 邮箱 / 网盘 / 微信…") }
                }
            },
            confirmButton = { TextButton(onClick = onCancelPending) { Text("取消") } },
        )
    }

    // Uses the same busy gating as the pending dialog. If pendingZip and savedZip are both set,
    // both dialogs are composed.
    state.savedZip.takeUnless { state.busyText != null }?.let { saved ->
        AlertDialog(
            onDismissRequest = onDismissSaved,
            title = { Text("本地 ZIP 备份完成") },
            text = {
                Column {
                    Text(
                        "${saved.bookCount} 本书 · ${saved.chapterCount} 条内容",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    BackupPathBlock(
                        fileName = saved.fileName,
                        folderDisplayPath = ZipBackupSaver.folderDisplayPath(),
                        absolutePath = saved.absolutePath,
                        copyLabel = "复制路径",
                        onCopy = { copyBackupPath(context, saved.absolutePath) },
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { shareZip(context, saved) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("分享到微信 / 钉钉 / 邮箱 / 网盘") }
                }
            },
            confirmButton = { TextButton(onClick = onDismissSaved) { Text("完成") } },
        )
    }

    // Both onDismissRequest and confirmButton are empty, so back, outside taps and buttons cannot
    // close this dialog. It goes away only when busyText becomes null.
    state.busyText?.let { busy ->
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {},
            title = { Text("请稍候") },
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

/**
 * Puts the path on the clipboard as plain text labelled 备份路径, then shows a short confirmation
 * toast.
 */
fun copyBackupPath(context: Context, path: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("备份路径", path))
    Toast.makeText(context, "路径已复制", Toast.LENGTH_SHORT).show()
}

private fun sharePendingZip(
    context: Context,
    pending: BackupResult,
    onShared: () -> Unit,
) {
    // runCatching covers both building the share intent and starting the chooser, so an
    // unavailable file or a missing handler ends in the toast. On failure onShared is skipped and
    // the pending dialog remains.
    runCatching {
        context.startActivity(Intent.createChooser(BackupExporter.shareIntent(context, pending), "分享 ZIP 备份"))
    }.onSuccess {
        onShared()
    }.onFailure {
        Toast.makeText(context, "分享失败：备份文件不可用，请重新生成", Toast.LENGTH_LONG).show()
    }
}

/**
 * Unlike sharePendingZip there is no callback, so the saved dialog stays open after sharing
 * succeeds.
 */
private fun shareZip(context: Context, saved: SavedZip) {
    runCatching {
        context.startActivity(Intent.createChooser(ZipBackupSaver.shareIntent(context, saved), "分享 ZIP 备份"))
    }.onFailure {
        Toast.makeText(context, "分享失败：备份文件不可用，请重新生成", Toast.LENGTH_LONG).show()
    }
}

/**
 * The file-name rows appear only when fileName is non-null. The folder display path, absolute path
 * and copy button always show, with the button's text and action supplied by the caller.
 */
@Composable
fun BackupPathBlock(
    fileName: String?,
    folderDisplayPath: String,
    absolutePath: String,
    copyLabel: String,
    onCopy: () -> Unit,
) {
    Column {
        fileName?.let { name ->
            Text("文件名", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(name, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
        }
        Text("位置", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(folderDisplayPath, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            absolutePath,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onCopy, modifier = Modifier.fillMaxWidth()) {
            Text(copyLabel)
        }
    }
}
