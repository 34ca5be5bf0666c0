/*
 * Holds fixed composable lambdas for the chapter search screen's title, back icon, query
 * placeholder, search icon and search button label. They are built once as values rather than
 * recreated on each call.
 */
package com.teldera.app.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.teldera.app.ui.common.AppIcons

internal object ComposableSingletonsChapterSearchScreen {
    internal val titleText: @Composable () -> Unit = {
        Text("全书搜索")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.back),
            contentDescription = "返回",
        )
    }

    internal val queryPlaceholderText: @Composable () -> Unit = {
        Text("搜索标题、正文")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(AppIcons.search), contentDescription = null)
    }

    /**
     * The RowScope receiver lets this lambda fill row-based content slots such as a button's.
     */
    internal val searchButtonText: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }
}
