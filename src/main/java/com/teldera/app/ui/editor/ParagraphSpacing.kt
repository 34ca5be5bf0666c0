package com.teldera.app.ui.editor

/**
 * How paragraphs of the body text are separated.
 */
enum class ParagraphSpacing(val label: String, val description: String) {
    /**
     * label is the short name; description is the longer explanation.
     */
    NONE("无空行", "段落之间紧挨着，不额外空行"),
    BLANK_LINE("空一行", "每两段之间空一行")
}
