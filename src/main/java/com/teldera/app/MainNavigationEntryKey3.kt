package com.teldera.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Maps a navigation key to its entry content key through defaultContentKey.
 */
private object MainNavigationEntryKey3 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
