package com.teldera.app.ui.importer

/**
 * Related entries count whatever their own selected flag; only chapters are filtered by selection,
 * and the book's own flag is not checked here.
 */
fun PlanBook.hasSelectedContent(): Boolean {
    return chapters.any { it.selected } || related.isNotEmpty()
}

/**
 * 判断一本书是否需要导入：
 * - 书本身须被选中；
 * - 有选中的章节或有关联内容 → 需要导入；
 * - 已有 id 且没有章节 → 也需要导入。
 */
fun PlanBook.shouldImport(): Boolean {
    return selected && (hasSelectedContent() || (id != null && chapters.isEmpty()))
}

/**
 * 追加判定：书被选中且至少有一个选中的章节；
 * 没有选中章节时，仅当 targetKind == 0 且 related 非空才算可追加。
 */
fun PlanBook.hasAppendableContent(targetKind: Int): Boolean {
    if (!selected) return false
    if (chapters.any { it.selected }) return true
    return targetKind == 0 && related.isNotEmpty()
}
