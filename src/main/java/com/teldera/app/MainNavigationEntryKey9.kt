package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Turns the navigation key into its entry content key using defaultContentKey.
 */
private object MainNavigationEntryKey9 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
