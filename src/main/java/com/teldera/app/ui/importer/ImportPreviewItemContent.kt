/*
 * Renders one chapter row of a lazy preview list: clicking the row toggles that chapter by book
 * and item index, and the preview action writes the chapter into the shared previewChapter state.
 */
package com.teldera.app.ui.importer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ImportPreviewItemContent(
    private val items: List<PlanChapter>,
    private val onToggleChapter: (Int, Int) -> Unit,
    private val bookIndex: Int,
    private val previewChapter: MutableState<PlanChapter?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chapter = items[index]
        // Keyed on book and item index, so a row that moves to a new position gets a fresh lambda.
        val onClickChapter = remember(onToggleChapter, bookIndex, index) {
            { onToggleChapter(bookIndex, index) }
        }
        val onClickPreview = remember(chapter) {
            { previewChapter.value = chapter }
        }

        ChapterRow(
            chapter,
            onClickChapter,
            onClickPreview
        )
    }
}
