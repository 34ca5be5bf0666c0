/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.teldera.app.ui.library

internal object LibraryNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
