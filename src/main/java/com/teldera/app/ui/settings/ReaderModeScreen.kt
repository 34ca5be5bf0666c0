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

private val readerModeTitle: @Composable () -> Unit = { Text("\u9605\u8bfb\u5668\u6a21\u5f0f") }

/**
 * Because the icon is described, accessibility services announce it.
 */
private val readerModeBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(AppIcons.back),
        contentDescription = "\u8fd4\u56de"
    )
}

/**
 * Needs a RowScope receiver to go into Row-scoped slots. The end padding keeps a 12dp gap after
 * the title.
 */
private val readerModeTopBarTitle: @Composable RowScope.() -> Unit = {
    BrandTitle(modifier = Modifier.padding(end = 12.dp))
}
