package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Content key comes straight from defaultContentKey, applied to the navigation key.
 */
private object MainNavigationEntryKey14 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
