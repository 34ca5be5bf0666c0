/*
 * Renders the chapter card for one lazy-list position, finding the chapter by index and binding
 * each callback to that chapter's id or entity.
 */
package com.teldera.app.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.teldera.app.data.db.entity.ChapterEntity

internal class ChapterListItemContent(
    private val items: List<ChapterEntity>,
    private val menuChapterId: String?,
    private val onOpenChapter: (String) -> Unit,
    private val onLongPress: (ChapterEntity) -> Unit,
    private val onDismissMenu: () -> Unit,
    private val menuActions: ChapterMenuActions
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chapter = items[index]
        ChapterCard(
            chapter = chapter,
            showMenu = menuChapterId == chapter.id,
            onOpen = { onOpenChapter(chapter.id) },
            onLongPress = { onLongPress(chapter) },
            onDismissMenu = onDismissMenu,
            menuActions = menuActions
        )
    }
}
