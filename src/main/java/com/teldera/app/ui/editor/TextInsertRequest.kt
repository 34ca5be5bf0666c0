package com.teldera.app.ui.editor

/** Text to insert at the cursor; [id] distinguishes repeated requests of the same text. */
data class TextInsertRequest(val id: Int, val text: String)
