/*
 * Snapshot check result: ok needs a valid manifest and no missing or corrupted files.
 */
package com.teldera.app.util.backup

data class VerifyReport(
    val snapshotId: String,
    val manifestOk: Boolean,
    val totalFiles: Int,
    val missing: List<String>,
    val corrupted: List<String>,
) {
    val ok: Boolean get() = manifestOk && missing.isEmpty() && corrupted.isEmpty()
}
