package com.teldera.app.util.backup

import java.io.File

/**
 * chapterCount is the number of chapter text entries actually written across all books.
 */
data class BackupResult(
    /** 缓存目录中的备份文件（用于分享 / 保存） */
    val file: File,
    /** 文件名，用于 UI 显示 */
    val fileName: String,
    val bookCount: Int,
    val chapterCount: Int,
)
