/*
 * Turns one chapter into plain text and delivers it. saveTo writes it to a Uri the user picked,
 * while shareIntent writes it to the export cache and sends a FileProvider Uri; both use fileName
 * for naming.
 */
package com.teldera.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 单章导出：标题、空行、正文，与书级导出的 txt 排版一致。 */
object ChapterExporter {
    fun buildText(title: String, content: String): String = "$title\n\n$content"

    /** 保存对话框里的默认文件名。 */
    fun fileName(title: String): String {
        // Slashes, characters illegal in common file systems, tabs and line breaks become
        // underscores, e.g. "a/b:c" gives "a_b_c.txt".
        val cleaned = title.trim().replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), "_")
        return (if (cleaned.isBlank()) "未命名" else cleaned) + ".txt"
    }

    /** 把 [text] 写入 [uri]（SAF 返回的目标），返回是否成功。 */
    fun saveTo(context: Context, uri: Uri, text: String): Boolean = runCatching {
        // A null stream makes the comparison false, and any exception becomes false through
        // getOrDefault.
        context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) } != null
    }.getOrDefault(false)

    /** 把文本写进导出缓存，经 FileProvider 分享；可内联的文本同时放入 EXTRA_TEXT。 */
    suspend fun shareIntent(context: Context, title: String, text: String): Intent {
        val uri = withContext(Dispatchers.IO) {
            // Expired exports are removed first; a cached file with the same name is overwritten.
            ExportCache.prune(context)
            val f = File(ExportCache.dir(context), fileName(title))
            f.writeText(text)
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
        }
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, fileName(title))
            ShareLimits.inlineTextOrNull(text)?.let { putExtra(Intent.EXTRA_TEXT, it) }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
