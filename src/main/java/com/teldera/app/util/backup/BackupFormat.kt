package com.teldera.app.util.backup

/**
 * 备份包内部布局（zip）：
 *
 *   manifest.json
 *   books/{bookId}/chapters/{seq}-{chapterId}.txt   ← 纯文本，便于直接阅读
 */
object BackupFormat {
    /**
     * Written as the manifest's "app" field so backups from this app can be recognised.
     */
    const val APP_ID = "TeldeRa"
}
