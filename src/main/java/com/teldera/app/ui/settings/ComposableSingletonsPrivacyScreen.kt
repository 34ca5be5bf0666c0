/*
 * Supplies the pieces of a privacy explanation screen as composable lambdas: a top-bar title, a
 * back icon, a top-bar actions slot, the summary card body and the scrolling page body. Each piece
 * is a property of a singleton object, so every caller gets the same lambda instance instead of
 * building a new one on each recomposition. The page body takes the padding it is given and
 * stacks, in order, the summary card, three PrivacyGroup sections and a centred closing note. The
 * card's content lambda and its container colour are set in different properties, so they must be
 * kept in step.
 */
package com.teldera.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.BrandTitle
import com.teldera.app.ui.theme.AppCorners

// 隐私说明页的各段可组合内容
object ComposableSingletonsPrivacyScreen {
    internal val topBarTitle: @Composable () -> Unit = {
        Text("隐私说明")
    }

    /**
     * The back icon only draws the back glyph and carries its accessibility label; there is no
     * click handling here, so whoever places it must supply the navigation action.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = AppIcons.back),
            contentDescription = "返回",
        )
    }

    /**
     * The RowScope receiver lets this lambda go into a row-based actions slot; the 12 dp end
     * padding keeps BrandTitle off the trailing edge.
     */
    internal val topBarActions: @Composable RowScope.() -> Unit = {
        BrandTitle(Modifier.padding(end = 12.dp))
    }

    /**
     * The text colour onSecondaryContainer pairs with the secondaryContainer colour the Card is
     * given in screenContent; if one is changed, the other should change with it.
     */
    internal val summaryCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "您的作品只保存在这台手机上，本应用不联网、不收集、不上传任何数据。",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Modifier order matters here: padding(innerPadding) is applied before verticalScroll, so that
     * inset stays fixed around the scroll area, while the 16/12 dp padding comes after it and
     * scrolls with the content.
     */
    internal val screenContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The card's content is summaryCardContent itself, passed directly as the ColumnScope
            // lambda.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = AppCorners.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                ),
                content = summaryCardContent,
            )

            // Each block is separated by a 12 dp spacer.
            Spacer(Modifier.height(12.dp))
            PrivacyGroup(
                "作品保存在哪",
                listOf(
                    "书籍、写作统计和快照备份都保存在 App 的私有目录里，其他 App 和文件管理器都读不到。",
                    "您选的封面图和正文背景图也会被复制进 App 私有目录，只保留您选中的那一张，不会把整个相册带进来。",
                    "系统自带的「应用数据自动备份」已经关闭，作品不会被系统备份到云端，换手机时也不会自动带走。",
                    "卸载 App 会把私有目录一起删除，作品也随之消失。想留作纪念，请先在「数据与安全 → 备份与恢复」里导出 ZIP。",
                    "重要提示：导出到「下载/写作自我备份」的 ZIP 备份文件不随 App 卸载消失，App 也不会自动清理，请及时手动整理。",
                ),
            )

            Spacer(Modifier.height(12.dp))
            PrivacyGroup(
                "联网与数据收集",
                listOf(
                    "App 没有申请 INTERNET 权限。没有这个权限，系统会直接禁止 App 访问网络。",
                    "没有接入广告、统计、崩溃上报等第三方 SDK；不收集设备信息，也不记录您的使用行为。",
                    "导入、导出、备份、恢复全部在本机完成，文件不会经过任何服务器。",
                    "权限列表里可能看到「查看网络状态」：它来自系统组件 WorkManager（自动备份用），只能知道当前有没有网络，不能收发数据，也与作品内容无关。",
                    "唯一会离开 App 的数据，是您主动「保存到本地」或「分享」出去的文件——交给系统文件选择器或分享面板指定的位置 / App。",
                ),
            )

            Spacer(Modifier.height(12.dp))
            PrivacyGroup(
                "权限都用在哪",
                listOf(
                    "存储权限（只在 Android 8/9 上申请）：把备份 ZIP 保存到「下载/写作自我备份」时才会用到。Android 10 起改用系统媒体库接口写入，不再需要这个权限。",
                    "照片：更换封面或正文背景图时，调用系统照片选择器，只读取您选中的那一张；不申请相册 / 存储权限，也读不到其他照片。",
                    "FileProvider（不会弹权限框）：分享导出文件时，临时授权对方只读这一份文件，分享结束就失效。",
                    "系统组件带来的权限（不弹窗、也无法单独关闭）：唤醒锁、开机自启、前台服务用于按时执行自动备份快照；「查看网络状态」只用于判断网络条件。它们都不会上传任何数据。",
                    "通讯录、位置、相机、麦克风、日历、通知等权限都没有申请。",
                ),
            )

            Spacer(Modifier.height(12.dp))
            // The Column aligns children to Start, so fillMaxWidth is needed for TextAlign.Center
            // to centre this note across the page. Its 20 dp top padding adds to the 12 dp spacer
            // above, for a 32 dp gap.
            Text(
                text = "本页说明会随功能更新而调整",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
