package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Entry content key; changing this changes how entries are matched to keys.
 */
private object MainNavigationEntryKey15 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
