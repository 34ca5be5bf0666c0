/*
 * Sealed set of importer states: idle, parsing, previewing an ImportPlan, importing, done with
 * results, or failed with a message.
 */
package com.teldera.app.ui.importer

sealed interface ImportUiState {
    data object Idle : ImportUiState
    data object Parsing : ImportUiState
    data class Preview(val plan: ImportPlan) : ImportUiState
    data object Importing : ImportUiState
    /**
     * Both counts default to zero and targetTitle to null, so a Done can be built from only the
     * book ids and titles.
     */
    data class Done(
        val bookIds: List<String>,
        val titles: List<String>,
        val copiedCount: Int = 0,
        val appendedCount: Int = 0,
        val targetTitle: String? = null,
    ) : ImportUiState
    data class Failed(val message: String) : ImportUiState
}
