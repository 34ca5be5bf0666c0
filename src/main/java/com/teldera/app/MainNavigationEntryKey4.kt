package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Content key derived from the navigation key alone; no other state involved.
 */
private object MainNavigationEntryKey4 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
