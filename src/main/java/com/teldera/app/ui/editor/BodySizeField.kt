/*
 * Two values telling which body text setting is meant: font size or line height.
 */
package com.teldera.app.ui.editor

internal enum class BodySizeField { FONT_SIZE, LINE_HEIGHT }
