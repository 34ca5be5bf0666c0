/*
 * Counts words in text that mixes scripts. Each Han, Hiragana, Katakana or Hangul code point
 * counts as one. Each unbroken run of Latin letters and ASCII or full-width digits counts as one,
 * and combining marks extend the current run. Any other letter or digit counts on its own, and
 * everything else ends a run. For example, "Hello 世界 42" gives 1 + 1 + 1 + 1 = 4. count feeds the
 * whole string through one CountingState; longer input can be fed in chunks through add, followed
 * by a single count().
 */
package com.teldera.app.util

/**
 * 字数计数。
 * 中日韩汉字 / 假名 / 谚文按字计；拉丁词、数字按「词」计；组合符号不额外计字；
 * 其他标点 / 空白都不计。
 *
 * 实现说明：
 * - 用 `Character.UnicodeScript` 分类，零外部依赖
 */
object WordCount {

    /** 汇总字数。输入可为空串。 */
    fun count(text: String): Long {
        val state = CountingState()
        state.add(text)
        return state.count()
    }

    /** 流式统计状态 —— 可以逐块累加，块尾未配对的高位代理留到下一块。 */
    class CountingState {
        private var count = 0L
        /**
         * Persists across add calls, so a word split across two chunks, such as "wor" and "ld", is
         * counted once.
         */
        private var inLatinWord = false
        /**
         * Holds a high surrogate that ended the previous chunk until the next chunk shows whether
         * a low surrogate follows.
         */
        private var pendingHighSurrogate: Char? = null

        fun add(text: CharSequence) {
            var i = 0
            // A carried high surrogate joins a leading low surrogate into one code point;
            // otherwise it is accepted alone and the scan starts at index 0.
            pendingHighSurrogate?.let { high ->
                pendingHighSurrogate = null
                i = if (text.isNotEmpty() && text[0].isLowSurrogate()) {
                    accept(Character.toCodePoint(high, text[0]))
                    1
                } else {
                    accept(high.code)
                    0
                }
            }

            while (i < text.length) {
                val c = text[i]
                if (c.isHighSurrogate()) {
                    if (i + 1 < text.length) {
                        if (text[i + 1].isLowSurrogate()) {
                            accept(Character.toCodePoint(c, text[i + 1]))
                            i += 2
                        } else {
                            // An unpaired high surrogate is passed on as a single code unit; lone
                            // low surrogates reach accept through the last branch.
                            accept(c.code)
                            i += 1
                        }
                    } else {
                        // The high surrogate is the last character of the chunk, so the decision
                        // waits for the next add or for count().
                        pendingHighSurrogate = c
                        i += 1
                    }
                } else {
                    accept(c.code)
                    i += 1
                }
            }
        }

        /**
         * Flushes a trailing high surrogate before returning, so text that ends mid-pair still
         * gets every code unit accepted.
         */
        fun count(): Long {
            pendingHighSurrogate?.let { high ->
                accept(high.code)
                pendingHighSurrogate = null
            }
            return count
        }

        private fun accept(codePoint: Int) {
            // A lone surrogate has script UNKNOWN and is neither a letter nor a mark, so it adds
            // nothing and ends a Latin run.
            when (Character.UnicodeScript.of(codePoint)) {
                Character.UnicodeScript.HAN,
                Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA,
                Character.UnicodeScript.HANGUL -> {
                    count++
                    inLatinWord = false
                }
                else -> {
                    when {
                        isLatinWordChar(codePoint) -> {
                            if (!inLatinWord) {
                                count++
                                inLatinWord = true
                            }
                        }
                        isCombiningMark(codePoint) -> {
                            // Latin diacritics belong to the word already being counted.
                        }
                        // Letters of other scripts count one per character, so "Привет" adds 6.
                        Character.isLetterOrDigit(codePoint) -> {
                            count++
                            inLatinWord = false
                        }
                        else -> {
                            inLatinWord = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Digits from other scripts, such as Arabic-Indic digits, fail this check and are counted one
     * each at the letter-or-digit branch.
     */
    private fun isLatinWordChar(codePoint: Int): Boolean =
        (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.LATIN &&
            Character.isLetter(codePoint)) ||
            isAsciiOrFullWidthDigit(codePoint)

    private fun isCombiningMark(codePoint: Int): Boolean =
        when (Character.getType(codePoint)) {
            Character.NON_SPACING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt() -> true
            else -> false
        }

    private fun isAsciiOrFullWidthDigit(codePoint: Int): Boolean =
        codePoint in 0x30..0x39 || codePoint in 0xFF10..0xFF19
}
