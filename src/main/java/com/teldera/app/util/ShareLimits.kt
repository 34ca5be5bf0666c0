package com.teldera.app.util

/**
 * 分享时内联文本的体积上限。
 */
object ShareLimits {

    /** 内联文本上限：字符数（Kotlin String 的 length，即 UTF-16 码元数）。 */
    const val MAX_INLINE_TEXT_CHARS: Int = 100_000

    /** [text] 为 null 或过上限就返回 null，否则原样返回。 */
    fun inlineTextOrNull(text: String?): String? =
        text?.takeIf { it.length <= MAX_INLINE_TEXT_CHARS }
}
