/*
 * Turns HTML or XML markup into readable text: unescape decodes character references, and the
 * other three functions strip tags before they reach unescape. htmlToPlainText keeps block
 * structure as line breaks, while plainText and firstHeading flatten a fragment into one trimmed
 * string.
 */
package com.teldera.app.util.importer

object XmlText {
    private val namedEntities = mapOf(
        "amp" to "&",
        "lt" to "<",
        "gt" to ">",
        "quot" to "\"",
        "apos" to "'",
        "nbsp" to " ",
        "mdash" to "—",
        "ndash" to "–",
        "hellip" to "…",
        "ldquo" to "“",
        "rdquo" to "”",
        "lsquo" to "‘",
        "rsquo" to "’",
        "middot" to "·",
        "times" to "×",
        "bull" to "•",
    )

    /**
     * Matches decimal, hex and named references; a reference without its closing semicolon is left
     * alone.
     */
    private val entityRegex = Regex("""&(#[xX]?[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);""")

    /**
     * Unknown names, unparsable numbers and code points outside 1..0x10FFFF come back unchanged,
     * so "&#65;" becomes "A" but "&#0;" and "&foo;" stay as written; the named lookup ignores
     * case, so "&AMP;" also yields "&".
     */
    fun unescape(text: String): String = entityRegex.replace(text) { match ->
        val ref = match.groupValues[1]
        when {
            ref.startsWith("#") -> {
                val code = if (ref.startsWith("#x") || ref.startsWith("#X")) {
                    ref.substring(2).toIntOrNull(16)
                } else {
                    ref.substring(1).toIntOrNull()
                }
                code?.takeIf { it in 1..0x10FFFF }?.let { String(Character.toChars(it)) }
                    ?: match.value
            }
            else -> namedEntities[ref.lowercase()] ?: match.value
        }
    }

    fun htmlToPlainText(html: String): String {
        // Comments are removed first so tags inside them cannot add line breaks, and block tags
        // become newlines before the generic tag strip erases them.
        var text = html.replace(Regex("""(?s)<!--.*?-->"""), "")
        text = text.replace(Regex("""(?is)<(script|style|head)[^>]*>.*?</\1>"""), "")
        text = text.replace(Regex("""(?i)<br\s*/?>"""), "\n")
        text = text.replace(Regex("""(?i)</(p|div|h[1-6]|li|tr|blockquote|section|article)>"""), "\n")
        text = text.replace(Regex("""(?i)<li[^>]*>"""), "\n· ")
        // Leftover tags are dropped before unescaping, so "&lt;b&gt;" ends up as the literal text
        // "<b>" rather than being stripped.
        text = text.replace(Regex("""(?s)<[^>]+>"""), "")
        text = unescape(text)
            .replace('\u00a0', ' ')
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .lines()
            .joinToString("\n") { it.trimEnd() }
        // Runs of blank lines shrink to one, so "<p>a</p><p>b</p>" ends up as "a\nb".
        return text.replace(Regex("""\n{3,}"""), "\n\n").trim()
    }

    fun plainText(fragment: String): String =
        unescape(fragment.replace(Regex("""(?s)<[^>]+>"""), "")).trim()

    fun firstHeading(html: String): String? {
        // Takes the first h1 to h3 in document order, not the highest level, then falls back to
        // title; returns null when both are absent or blank.
        val heading = Regex("""(?is)<h([1-3])[^>]*>(.*?)</h\1>""").find(html)
            ?.groupValues?.getOrNull(2)
            ?.let(::plainText)?.takeIf { it.isNotBlank() }
        if (heading != null) return heading
        return Regex("""(?is)<title[^>]*>(.*?)</title>""").find(html)
            ?.groupValues?.getOrNull(1)
            ?.let(::plainText)?.takeIf { it.isNotBlank() }
    }
}
