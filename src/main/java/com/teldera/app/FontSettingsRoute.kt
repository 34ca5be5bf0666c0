/*
 * Navigation key with no arguments; as a data object it has one shared instance.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object FontSettingsRoute : NavKey
