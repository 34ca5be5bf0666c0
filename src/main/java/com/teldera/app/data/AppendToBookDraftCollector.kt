package com.teldera.app.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * The Ref counters are shared with the caller, so sort orders keep advancing across emits and the
 * caller can read the total afterwards.
 */
internal class AppendToBookDraftCollector(
    private val kind: Int,
    private val repository: WriterRepository,
    private val bookId: String,
    private val relatedOrder: Ref.IntRef,
    private val now: Long,
    private val appended: Ref.IntRef,
    private val chapterOrder: Ref.IntRef,
) : FlowCollector<AppendChapterDraft> {
    override suspend fun emit(draft: AppendChapterDraft) {
        // Outside kind 0, related drafts are neither inserted nor counted.
        if (draft.related) {
            // 关联内容仅在正文内追加时处理
            if (kind == 0) {
                repository.insertImportedChapter(
                    bookId,
                    draft.chapter,
                    relatedOrder.element++,
                    1,
                    now,
                    false,
                )
                appended.element++
            }
        } else {
            repository.insertImportedChapter(
                bookId,
                draft.chapter,
                chapterOrder.element++,
                kind,
                now,
                false,
            )
            appended.element++
        }
    }
}
