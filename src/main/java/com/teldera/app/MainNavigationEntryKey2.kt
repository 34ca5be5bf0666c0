package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entry content key; delegates to defaultContentKey, so equal navigation keys match.
 */
private object MainNavigationEntryKey2 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
