/*
 * Manages the exports folder in the app cache. dir creates it on demand, prune removes files older
 * than a day, and delete ignores null.
 */
package com.teldera.app.util

import android.content.Context
import java.io.File

/**
 * 导出 / 分享用的临时文件目录（cacheDir/exports，由 FileProvider 的 file_paths 覆盖）。
 */
object ExportCache {
    private const val DIR_NAME = "exports"
    private const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

    fun dir(context: Context): File = File(context.cacheDir, DIR_NAME).apply { mkdirs() }

    /** 只删除过期（超过 24 小时）的文件。 */
    fun prune(context: Context) {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        // A missing folder makes listFiles return null, so nothing happens; failed deletes are
        // ignored.
        File(context.cacheDir, DIR_NAME).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }

    fun delete(file: File?) {
        file?.delete()
    }
}
