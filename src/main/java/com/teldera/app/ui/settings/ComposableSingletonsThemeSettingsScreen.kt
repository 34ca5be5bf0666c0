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

// Shared composable lambdas for ThemeSettingsScreen: top bar title, back icon and brand title action.
internal object ThemeSettingsScreenSingletons {
    /**
     * Captures nothing, so one instance is shared by every caller.
     */
    internal var titleText: @Composable () -> Unit = @Composable {
        Text(text = "外观主题")
    }
        /**
         * The private setter stops code outside this object from replacing the shared instance.
         */
        private set

    internal var backIcon: @Composable () -> Unit = @Composable {
        // The content description gives the icon-only back button a label for screen readers.
        Icon(painter = painterResource(AppIcons.back), contentDescription = "返回")
    }
        private set

    /**
     * The RowScope receiver lets this fill a top bar actions slot; the end padding keeps the title
     * off the bar edge.
     */
    internal var brandTitleAction: @Composable RowScope.() -> Unit = {
        BrandTitle(Modifier.padding(end = 12.dp))
    }
        private set
}
