package com.teldera.app.ui.backup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.teldera.app.util.backup.SnapshotInfo

private class BackupHistoryItemContent(
    private val items: List<SnapshotInfo>,
    private val viewModel: BackupHistoryViewModel,
    private val restoreTarget: MutableState<SnapshotInfo?>,
    private val deleteTarget: MutableState<SnapshotInfo?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be below items.size, so pass the same list whose size the lazy list was
        // given.
        val s = items[index]
        // Restore and delete only record this row's snapshot; the dialogs act on it later.
        SnapshotCard(
            info = s,
            onRestore = { restoreTarget.value = s },
            onVerify = { viewModel.verify(s.id) },
            onDelete = { deleteTarget.value = s },
        )
    }
}
