package com.teldera.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores editor background images as compressed copies in the app's private internal storage
 * (`filesDir/editor_backgrounds/`). No runtime permission needed.
 */
object EditorBackgroundStore {
    private const val DIR_NAME = "editor_backgrounds"
    // Longest side of the decoded image; larger images are downsampled by powers of two.
    private const val MAX_SIDE_PX = 1600

    suspend fun import(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap and only fills outWidth/outHeight; an unreadable
        // stream or non-image leaves them non-positive, so the check below rejects it.
        runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null

        var sampleSize = 1
        // Doubles until the longest side fits: 4000x3000 gives 4000, then 2000, then 1000, so
        // sampleSize is 4.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE_PX) sampleSize = sampleSize shl 1
        val decode = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // A fresh stream is opened because the bounds pass already consumed the first one.
        val bitmap = runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decode) } }
            .getOrNull() ?: return@withContext null

        val dir = File(context.filesDir, DIR_NAME).apply { mkdirs() }
        // A random name keeps each import from overwriting another.
        val out = File(dir, "${UUID.randomUUID()}.jpg")
        val saved = runCatching {
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        }.isSuccess
        bitmap.recycle()
        // An empty output file counts as failure and is removed.
        if (saved && out.length() > 0) out.absolutePath else {
            out.delete()
            null
        }
    }

    /** Deletes the background file if it is inside this store (never an arbitrary path). */
    suspend fun delete(context: Context, path: String?) = withContext(Dispatchers.IO) {
        if (path.isNullOrBlank()) return@withContext
        val file = File(path)
        val storeDir = File(context.filesDir, DIR_NAME)
        // Only direct children of the store match after canonicalisation, so ".." or symlinked
        // paths pointing elsewhere are ignored.
        if (file.parentFile?.canonicalPath == storeDir.canonicalPath) runCatching { file.delete() }
        Unit
    }

    /** Deletes every stored background except [keepPath]. */
    suspend fun cleanupUnused(context: Context, keepPath: String?) = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, DIR_NAME)
        if (!dir.isDirectory) return@withContext
        // Canonicalised so differently spelled paths to the kept file still match; a null keepPath
        // deletes every file.
        val keepCanonical = keepPath?.let { runCatching { File(it).canonicalPath }.getOrNull() }
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.canonicalPath != keepCanonical) runCatching { file.delete() }
        }
        Unit
    }
}
