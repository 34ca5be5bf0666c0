/*
 * A suspend function object that builds the export text from the title and raw text through
 * ChapterExporter.buildText.
 */
package com.teldera.app.ui.editor

import com.teldera.app.util.ChapterExporter

internal class EditorScreenExportTextProvider(private val title: String, private val rawText: String) : suspend () -> String {
    override suspend fun invoke(): String = ChapterExporter.buildText(title, rawText)
}
