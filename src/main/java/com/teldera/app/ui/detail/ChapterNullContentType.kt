/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.teldera.app.ui.detail

object ChapterNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
