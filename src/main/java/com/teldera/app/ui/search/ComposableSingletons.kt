package com.teldera.app.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.teldera.app.ui.common.AppIcons

/**
 * Each lambda is a val on an object, so one instance is reused across recompositions.
 */
internal object ComposableSingletonsChapterSearchScreen {
    internal val `lambda$57120524`: @Composable () -> Unit = {
        Text("全书搜索")
    }

    internal val `lambda$-1265446996`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.back),
            contentDescription = "返回",
        )
    }

    internal val `lambda$931586781`: @Composable () -> Unit = {
        Text("搜索标题、正文")
    }

    /**
     * The icon is decorative: a null description keeps accessibility services from announcing it.
     */
    internal val `lambda$-461346628`: @Composable () -> Unit = {
        Icon(painter = painterResource(AppIcons.search), contentDescription = null)
    }

    internal val `lambda$-1722859436`: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }
}
