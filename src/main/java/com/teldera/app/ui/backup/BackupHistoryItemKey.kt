package com.teldera.app.ui.backup

import com.teldera.app.util.backup.SnapshotInfo

private class BackupHistoryItemKey(
    private val key: (SnapshotInfo) -> Any,
    private val items: List<SnapshotInfo>,
) : (Int) -> Any {
    
    /**
     * Keys must differ between snapshots, because lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
