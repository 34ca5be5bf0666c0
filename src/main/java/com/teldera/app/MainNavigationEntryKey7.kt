package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Same key in gives the same content key out, via defaultContentKey.
 */
private object MainNavigationEntryKey7 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
