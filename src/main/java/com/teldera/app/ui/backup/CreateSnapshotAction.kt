package com.teldera.app.ui.backup

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to createSnapshot, bound to the view model passed in.
 */
private class CreateSnapshotAction(
    viewModel: BackupViewModel,
) : FunctionReferenceImpl(
    0,
    viewModel,
    BackupViewModel::class.java,
    "createSnapshot",
    "createSnapshot()V",
    0,
), () -> Unit {
    override fun invoke() {
        (receiver as BackupViewModel).createSnapshot()
    }
}
