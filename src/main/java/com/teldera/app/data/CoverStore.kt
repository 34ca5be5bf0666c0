/*
 * Saves picked images as downsampled JPEG files in a covers folder under app-private storage, and
 * removes them again; all disk work runs on the IO dispatcher. Callers keep the absolute path that
 * import returns and later hand it to delete, or include it in the set the unreferenced sweep
 * checks by canonical path.
 */
package com.teldera.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoverStore(context: Context) {
    private val appContext = context.applicationContext

    suspend fun `import`(uri: Uri): String? = withContext(Dispatchers.IO) {
        val directory = File(appContext.filesDir, "covers").apply { mkdirs() }
        val target = File(directory, "${UUID.randomUUID()}.jpg")
        // inSampleSize 4 decodes at a quarter of each dimension, so a 4000x3000 image becomes
        // about 1000x750, one sixteenth of the pixels.
        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
        // If the stream cannot be opened or the image cannot be decoded, the method returns null
        // before the target file is written.
        val bitmap = appContext.contentResolver.openInputStream(uri)
            ?.use { input -> BitmapFactory.decodeStream(input, null, options) }
            ?: return@withContext null
        FileOutputStream(target).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
        }
        target.absolutePath
    }

    suspend fun delete(path: String?): Unit = withContext(Dispatchers.IO) {
        if (path.isNullOrBlank()) return@withContext
        val target = File(path)
        val covers = File(appContext.filesDir, "covers")
        // 只删除位于封面目录中的文件
        if (target.parentFile?.canonicalPath != covers.canonicalPath) return@withContext
        runCatching { target.delete() }
    }

    /**
     * 检查应用专属封面目录中是否存在任何文件。
     */
    suspend fun hasAnyFile(): Boolean = withContext(Dispatchers.IO) {
        File(appContext.filesDir, "covers").listFiles()?.any { it.isFile } == true
    }

    /**
     * 跳过隐藏文件和刚写入的文件，删除超过窗口且未被引用的封面。
     */
    suspend fun deleteUnreferenced(referencedPaths: Collection<String>): Unit = withContext(Dispatchers.IO) {
        val directory = File(appContext.filesDir, "covers")
        if (!directory.isDirectory) return@withContext
        // Canonicalizing both sides lets different spellings of the same file match; any path that
        // fails to resolve is dropped.
        val referenced = referencedPaths.mapNotNull { path ->
            runCatching { File(path).canonicalPath }.getOrNull()
        }.toSet()
        val now = System.currentTimeMillis()
        directory.listFiles()?.forEach { file ->
            if (!file.isFile || file.name.startsWith(".")) return@forEach
            val normalizedPath = file.canonicalPath
            // With the ten-minute window, an unreferenced file modified 9 minutes ago is kept, and
            // one modified 11 minutes ago is deleted.
            if (normalizedPath in referenced || now - file.lastModified() < FRESH_FILE_WINDOW_MS) return@forEach
            runCatching { file.delete() }
        }
    }

    private companion object {
        /**
         * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
         */
        const val FRESH_FILE_WINDOW_MS = 10 * 60 * 1_000L
    }
}
