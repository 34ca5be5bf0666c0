/*
 * Serializable singleton NavKey, so this one shared instance can serve as a saveable navigation
 * key.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ReaderModeRoute : NavKey
