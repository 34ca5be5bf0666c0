package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** 备份历史页的导航目标。 */
@Serializable
internal object BackupHistoryRoute : NavKey
