/*
 * Immutable state of the backup history screen; it starts out loading, with no snapshots, busy
 * text, report, message or warnings.
 */
package com.teldera.app.ui.backup

import com.teldera.app.util.backup.SnapshotInfo
import com.teldera.app.util.backup.VerifyReport

data class BackupHistoryUiState(
    val loading: Boolean = true,
    val snapshots: List<SnapshotInfo> = emptyList(),
    val busyText: String? = null,
    val verifyReport: VerifyReport? = null,
    val message: String? = null,
    val restoreWarnings: List<String> = emptyList(),
)
