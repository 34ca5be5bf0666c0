/*
 * Shows a dialog that lets the user export a chapter's text, either by saving it to a document
 * they pick or by handing it to another app through the system share chooser. Both actions run in
 * a coroutine scope tied to this composable, and file naming, writing and intent building are
 * delegated to ChapterExporter.
 */
package com.teldera.app.ui.export

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.teldera.app.util.ChapterExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChapterExportDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the dialog leaves composition, so an
    // unfinished save or share is dropped rather than outliving the dialog.
    val scope = rememberCoroutineScope()
    // A null uri means the user cancelled the picker; nothing happens and the dialog stays open.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri: Uri? ->
        if (uri != null) scope.launch {
            // 磁盘写入置 IO，避免阻塞主线程。
            val ok = withContext(Dispatchers.IO) { ChapterExporter.saveTo(context, uri, text) }
            Toast.makeText(context, if (ok) "已保存" else "保存失败", Toast.LENGTH_SHORT).show()
            // Only a successful write closes the dialog; on failure it stays open so the user can
            // try again.
            if (ok) onDismiss()
        }
    }
    // The confirm slot holds only a cancel button, so dismissing is the only direct action;
    // exporting happens through the two buttons in the body.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("导出 / 分享") },
        text = {
            Column {
                Text(
                    "将「$title」导出为 ${ChapterExporter.fileName(title)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // The same name shown above is passed as the suggested file name; the user may
                // rename it in the picker.
                OutlinedButton(
                    onClick = { launcher.launch(ChapterExporter.fileName(title)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("保存为文本文件…") }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // 生成分享 Intent 后启动系统分享面板；无论成败最后都关闭弹窗。
                            val err = runCatching {
                                // Unlike the save path, this is not moved to Dispatchers.IO, and
                                // runCatching catches exceptions from both building the intent and
                                // starting the chooser.
                                val intent = ChapterExporter.shareIntent(context, title, text)
                                context.startActivity(Intent.createChooser(intent, "分享章节"))
                            }
                            if (err.isFailure) {
                                // 分享失败时明确提示
                                Toast.makeText(context, "分享失败：无法写入临时文件，请检查存储空间", Toast.LENGTH_LONG).show()
                                // Both outcomes close the dialog, unlike saving, which stays open
                                // on failure.
                                onDismiss()   // 失败退出流程，关闭弹窗
                            } else {
                                onDismiss()       // 成功发出分享后关闭弹窗
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("分享到其他应用…") }
            }
        },
    )
}
