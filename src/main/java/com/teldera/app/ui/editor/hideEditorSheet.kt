/*
 * Launches sheetState.hide in a new coroutine on the given scope, so callers do not need to
 * suspend.
 */
package com.teldera.app.ui.editor

import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun hideEditorSheet(scope: CoroutineScope, sheetState: SheetState) {
    scope.launch { sheetState.hide() }
}
