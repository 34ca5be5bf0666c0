package com.teldera.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.BrandTitle

/**
 * As a top-level val, the lambda is created once, so every caller gets the same instance.
 */
private val ocdTitle: @Composable () -> Unit = { Text("\u5f3a\u8feb\u75c7\u53cb\u597d") }

/**
 * A contentDescription is set, so screen readers announce this icon.
 */
private val ocdBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(AppIcons.back),
        contentDescription = "\u8fd4\u56de"
    )
}

private val ocdTopBarTitle: @Composable RowScope.() -> Unit = {
    BrandTitle(modifier = Modifier.padding(end = 12.dp))
}
