/*
 * Fallback entry provider that throws IllegalStateException naming whatever key it receives.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavEntry

private object MainNavigationUnknownScreen : (Any) -> NavEntry<Any> {
    override fun invoke(key: Any): NavEntry<Any> {
        error("Unknown screen $key")
    }
}
