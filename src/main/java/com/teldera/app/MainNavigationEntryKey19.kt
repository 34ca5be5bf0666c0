package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Maps the navigation key to a content key via defaultContentKey, nothing more.
 */
private object MainNavigationEntryKey19 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
