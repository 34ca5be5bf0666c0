/*
 * Turns the chosen books into a cold flow of append drafts, converting each chapter through the
 * view model with that book's loader; nothing runs until the flow is collected, and emit suspends
 * until the collector takes each draft.
 */
package com.teldera.app.ui.importer

import com.teldera.app.data.AppendChapterDraft
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.importer.PlanContentLoader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 追加到已有作品：每本书自带一个 PlanContentLoader，
 * 该书的章节发完（或出错）后关闭。
 * 选中的章节标记为 false，kind 为 0 时附带的相关章节标记为 true。
 */
internal fun appendToExistingBookDrafts(
    selectedBooks: List<PlanBook>,
    target: ImportTarget.Existing,
    model: ImportViewModel,
): Flow<AppendChapterDraft> = flow {
    for (book in selectedBooks) {
        val loader = PlanContentLoader()
        try {
            for (chapter in book.chapters) {
                if (chapter.selected) emit(AppendChapterDraft(model.toAppendDraft(chapter, loader), false))
            }
            // Related chapters of a book come after all of its selected chapters, and only for
            // this target kind.
            if (target.kind == ChapterEntity.KIND_CHAPTER) {
                for (chapter in book.related) emit(AppendChapterDraft(model.toAppendDraft(chapter, loader), true))
            }
        } finally {
            // This also runs when emit throws because the collector cancelled, so an abandoned
            // import still frees the loader.
            loader.close()
        }
    }
}
