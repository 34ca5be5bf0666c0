package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Content key for an entry, computed only from its navigation key.
 */
private object MainNavigationEntryKey17 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
