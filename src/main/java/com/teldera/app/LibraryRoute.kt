/*
 * Argument-free, serializable navigation key; all references share the same singleton instance.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object LibraryRoute : NavKey
