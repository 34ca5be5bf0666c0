package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Derives a content key from the navigation key by calling defaultContentKey.
 */
private object MainNavigationEntryKey16 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
