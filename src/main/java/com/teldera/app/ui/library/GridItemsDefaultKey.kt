/*
 * A key function that returns null for every item.
 */
package com.teldera.app.ui.library

object GridItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
