/*
 * Serializable singleton NavKey; as a data object its toString is just its name.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object PrivacyModeRoute : NavKey
