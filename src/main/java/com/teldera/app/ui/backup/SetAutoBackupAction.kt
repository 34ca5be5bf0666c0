package com.teldera.app.ui.backup

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and signature (Z)V mean one Boolean, matching setAutoBackup(enabled).
 */
private class SetAutoBackupAction(
    viewModel: BackupViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    BackupViewModel::class.java,
    "setAutoBackup",
    "setAutoBackup(Z)V",
    0,
), (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as BackupViewModel).setAutoBackup(enabled)
    }
}
