package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entry content key; forwards the key untouched to defaultContentKey for the result.
 */
private object MainNavigationEntryKey13 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
