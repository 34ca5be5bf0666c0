package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entry content key; same behaviour as the other entry key objects here.
 */
private object MainNavigationEntryKey18 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
