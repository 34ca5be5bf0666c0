package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entry content key; the result depends only on what defaultContentKey returns.
 */
private object MainNavigationEntryKey10 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
