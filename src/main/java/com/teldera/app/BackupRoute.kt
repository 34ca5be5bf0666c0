package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** 备份页的导航目标。 */
@Serializable
internal data object BackupRoute : NavKey
