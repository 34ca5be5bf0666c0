package com.teldera.app

import androidx.navigation3.runtime.NavKey

/** 底栏 Tab 元数据（路由、标签与图标资源）。 */
internal data class BottomTab(
    val route: NavKey,
    val label: String,
    val icon: Int,
)
