/*
 * Copies a finished backup zip into a subfolder of the public Downloads directory and reports
 * where it ended up as a SavedZip. On Android 10 and later it inserts a pending MediaStore
 * Downloads row, streams the file into it, then clears the pending flag and reads back the name
 * the system actually gave it. Older versions copy the file straight into the folder. shareIntent
 * then builds a send intent from that SavedZip.
 */
package com.teldera.app.util.backup

import android.content.Context
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File

/**
 * 把一份备份快照保存成 zip 压缩包，写入系统 下载/写作自我备份：
 * Android 10+ 用 MediaStore，低版本直写公共目录。
 * 同时提供分享刚生成的备份用的 Intent。
 */
object ZipBackupSaver {

    /** Downloads 目录下的子文件夹名。 */
    const val FOLDER_NAME = "写作自我备份"

    /** 人能读懂的路径（用于提示文案）。 */
    fun folderDisplayPath(): String = "下载/$FOLDER_NAME"

    /** 备份文件夹的绝对路径（传统存储路径）。 */
    fun folderAbsolutePath(): String =
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            FOLDER_NAME,
        ).absolutePath

    /**
     * 把快照文件保存到 下载/写作自我备份/，失败抛异常。
     */
    fun save(context: Context, result: BackupResult): SavedZip =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToDownloads(context, result)
        } else {
            saveToLegacyDownloads(result)
        }

    private fun saveToDownloads(context: Context, result: BackupResult): SavedZip {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, result.fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(
                MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME,
            )
            // IS_PENDING set to 1 keeps the entry hidden from other apps while bytes are written;
            // it is cleared to 0 only after the copy succeeds.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("无法在下载目录创建备份文件")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                result.file.inputStream().use { input -> input.copyTo(out) }
            } ?: throw IllegalStateException("无法写入备份文件")
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            // MediaStore may rename the entry if the name is already taken, so the stored display
            // name is preferred over the requested one.
            val finalName = queryDisplayName(context, uri) ?: result.fileName
            return SavedZip(
                fileName = finalName,
                displayPath = folderDisplayPath() + "/" + finalName,
                absolutePath = File(folderAbsolutePath(), finalName).absolutePath,
                contentUri = uri,
                bookCount = result.bookCount,
                chapterCount = result.chapterCount,
            )
        } catch (t: Throwable) {
            runCatching { resolver.delete(uri, null, null) } // 写一半失败，别留下残缺文件
            // The original failure is rethrown after cleanup, and any error from the delete itself
            // is swallowed by runCatching.
            throw t
        }
    }

    @Suppress("DEPRECATION")
    private fun saveToLegacyDownloads(result: BackupResult): SavedZip {
        val dir = File(folderAbsolutePath())
        // mkdirs is attempted only when the folder is not already a directory, and its failure
        // aborts the save.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("无法创建备份文件夹")
        }
        val target = File(dir, result.fileName)
        // Unlike the MediaStore path, a file with the same name is replaced rather than renamed.
        result.file.copyTo(target, overwrite = true)
        return SavedZip(
            fileName = target.name,
            displayPath = folderDisplayPath() + "/" + target.name,
            absolutePath = target.absolutePath,
            contentUri = null,
            bookCount = result.bookCount,
            chapterCount = result.chapterCount,
        )
    }

    /**
     * Returns null when the query gives no cursor or no row, and the caller then falls back to the
     * requested name.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? =
        context.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /** 构造"分享备份"的系统分享 Intent（链接用 content://，低版本退回 FileProvider）。 */
    fun shareIntent(context: Context, saved: SavedZip): Intent {
        // contentUri is null only for legacy saves; the FileProvider authority built from the
        // package name must match a provider declared with that authority.
        val uri = saved.contentUri
            ?: FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                File(saved.absolutePath),
            )
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, saved.fileName)
            // Lets the receiving app read the uri without holding storage permission itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
