package com.teldera.app.ui.backup

import com.teldera.app.util.backup.SnapshotInfo

private class BackupHistoryItemContentType(
    private val contentType: (SnapshotInfo) -> Any?,
    private val items: List<SnapshotInfo>,
) : (Int) -> Any? {
    
    /**
     * Looks up the snapshot at this row; the index must be valid for items.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
