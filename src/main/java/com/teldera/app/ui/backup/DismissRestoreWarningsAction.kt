package com.teldera.app.ui.backup

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference; its name and signature must match dismissRestoreWarnings for
 * reflection and equality.
 */
private class DismissRestoreWarningsAction(
    viewModel: BackupHistoryViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    BackupHistoryViewModel::class.java,
    "dismissRestoreWarnings",
    "dismissRestoreWarnings()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as BackupHistoryViewModel).dismissRestoreWarnings()
    }
}
