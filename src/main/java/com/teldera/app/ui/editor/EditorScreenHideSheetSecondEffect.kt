package com.teldera.app.ui.editor

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun EditorScreenHideSheetSecondEffect(scope: CoroutineScope, sheetState: SheetState) {
    // Launched without waiting, so code after this runs before the sheet finishes hiding.
    scope.launch { sheetState.hide() }
}
