/*
 * Turns a two-argument key function into a per-index key lookup over the chapter list.
 */
package com.teldera.app.ui.importer

private class ImportPreviewItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<PlanChapter>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
