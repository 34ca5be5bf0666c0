/*
 * Builds a share intent for an export result and opens the system chooser with it. If either step
 * throws, it shows a long toast. In every case it then clears pendingExport.
 */
package com.teldera.app.ui.library

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.teldera.app.util.BookExportResult
import com.teldera.app.util.BookExporter

// 分享导出包：生成分享 Intent 后交给系统分享面板。
internal suspend fun shareBookExport(
    context: Context,
    result: BookExportResult,
    pendingExport: MutableState<BookExportResult?>,
) {
    // runCatching stores any exception from building the intent or starting the activity, so the
    // clear below still runs.
    val launchError = runCatching {
        val shareIntent = BookExporter.shareIntent(context, result)
        context.startActivity(Intent.createChooser(shareIntent, "分享导出包"))
    }.exceptionOrNull()

    // 生成或启动分享失败时给出提示；无论成败都清除待分享的导出结果。
    if (launchError != null) {
        Toast.makeText(context, "分享失败：无法写入临时文件，请检查存储空间", Toast.LENGTH_LONG).show()
    }
    pendingExport.value = null
}
