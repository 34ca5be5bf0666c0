/*
 * Counts reported by BackupStore.cleanup, one for each cleanup step.
 */
package com.teldera.app.util.backup

data class CleanupResult(
    val deletedTempFiles: Int,
    val deletedSnapshotDirs: Int,
    val adoptedSnapshots: Int,
    val removedIndexEntries: Int,
    /** 删除的块池孤儿数。 */
    val deletedOrphanBlobs: Int = 0,
)
