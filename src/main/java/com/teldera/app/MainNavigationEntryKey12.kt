package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Content key derived from the navigation key; no extra prefix or suffix added.
 */
private object MainNavigationEntryKey12 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
