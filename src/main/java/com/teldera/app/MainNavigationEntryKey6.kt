package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Derives the entry's content key by handing the key to defaultContentKey.
 */
private object MainNavigationEntryKey6 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
