package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Maps any navigation key to a content key through defaultContentKey unchanged.
 */
private object MainNavigationEntryKey11 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
