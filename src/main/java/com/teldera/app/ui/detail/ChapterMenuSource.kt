/*
 * Two values, LIST and PINNED, naming where a chapter menu originates.
 */
package com.teldera.app.ui.detail

internal enum class ChapterMenuSource { LIST, PINNED }
