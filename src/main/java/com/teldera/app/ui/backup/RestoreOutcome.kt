/*
 * Pairs the import result of a restore with the warnings gathered during it.
 */
package com.teldera.app.ui.backup

import com.teldera.app.data.ImportResult

internal data class RestoreOutcome(
    val imported: ImportResult,
    val warnings: List<String>
)
