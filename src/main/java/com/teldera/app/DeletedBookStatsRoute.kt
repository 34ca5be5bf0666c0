/*
 * Defines a single, argument-free navigation key that kotlinx.serialization can encode.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object DeletedBookStatsRoute : NavKey
