package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Content key for an entry, taken from its navigation key via defaultContentKey.
 */
private object MainNavigationEntryKey1 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
