/*
 * Serializable singleton navigation key that holds no state or arguments.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object LibrarySortRoute : NavKey
