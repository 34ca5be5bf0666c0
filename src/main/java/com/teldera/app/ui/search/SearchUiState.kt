/*
 * Immutable search screen state, replaced by a copy on every change.
 */
package com.teldera.app.ui.search

data class SearchUiState(
    val query: String = "",
    val searching: Boolean = false,
    val hasSearched: Boolean = false,
    val results: List<SearchResult> = emptyList(),
)
