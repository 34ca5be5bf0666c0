package com.teldera.app.util

/**
 * 非重叠全文匹配工具：算命中位置 / 数量。
 */
object TextMatch {

    /** [find] 在 [text] 里的全部**非重叠**命中的 IntRange 列表（从左到右）；[text] 或 [find] 为空返回空列表。 */
    fun ranges(text: String, find: String): List<IntRange> {
        // An empty find would never advance the search, so it is rejected here.
        if (text.isEmpty() || find.isEmpty()) return emptyList()
        val out = mutableListOf<IntRange>()
        var i = text.indexOf(find)
        while (i >= 0) {
            out.add(i until i + find.length)
            // The search resumes after the hit, so "aaaa" with "aa" gives 0..1 and 2..3, a count
            // of 2.
            i = text.indexOf(find, i + find.length)
        }
        return out
    }

    /** 非重叠命中数 = [ranges].size。 */
    fun count(text: String, find: String): Int = ranges(text, find).size
}
