package com.teldera.app.ui.importer

private class ImportPreviewContentType(
    private val items: List<PlanChapter>
) : (Int) -> Any? {
    // Items share a single content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index lies outside items.
        items[index]
        return null
    }
}
