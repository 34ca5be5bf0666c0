/*
 * Serializable data object NavKey: a single instance that is stateless and carries no arguments.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object PrivacyRoute : NavKey
