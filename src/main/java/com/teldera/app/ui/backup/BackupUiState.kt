/*
 * Holds the backup screen's state as one immutable value. Its defaults describe a screen that is
 * still loading and has no backups. The derived getters compare the last snapshot time with the
 * last ZIP save time and report whichever is newer.
 */
package com.teldera.app.ui.backup

import com.teldera.app.util.backup.BackupResult
import com.teldera.app.util.backup.SavedZip

data class BackupUiState(
    val loading: Boolean = true,
    val autoBackupEnabled: Boolean = false,
    val snapshotCount: Int = 0,
    val lastSnapshotAt: Long = 0L,
    val lastZipSavedAt: Long = 0L,
    val lastZipFileName: String? = null,
    val lastZipPath: String? = null,
    val lastZipDisplayPath: String? = null,
    val busyText: String? = null,
    val pendingZip: BackupResult? = null,
    val savedZip: SavedZip? = null,
    val message: String? = null
) {
    val latestBackupAt: Long
        get() = maxOf(lastSnapshotAt, lastZipSavedAt)

    val latestBackupSource: String?
        get() = when {
            // A zero result means neither timestamp was ever set, because both default to 0.
            latestBackupAt == 0L -> null
            latestBackupIsZip -> "ZIP 备份"
            else -> "本地快照"
        }

    /**
     * Ties go to the snapshot: with both times at 500 this is false, so the source shows the local
     * snapshot label.
     */
    val latestBackupIsZip: Boolean
        get() = latestBackupAt > 0L && lastZipSavedAt > lastSnapshotAt
}
