/*
 * Pairs an imported chapter draft with a boolean related flag.
 */
package com.teldera.app.data

import com.teldera.app.util.importer.ImportChapterDraft

data class AppendChapterDraft(
    val chapter: ImportChapterDraft,
    val related: Boolean
)
