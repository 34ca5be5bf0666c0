package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entry content key; any key type is accepted, passed to defaultContentKey.
 */
private object MainNavigationEntryKey5 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
