package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Content key for an entry; relies wholly on defaultContentKey for its value.
 */
private object MainNavigationEntryKey8 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
