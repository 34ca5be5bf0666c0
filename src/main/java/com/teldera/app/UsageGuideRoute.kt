/*
 * Serializable singleton navigation key, so back stacks holding it can be saved and restored.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object UsageGuideRoute : NavKey
