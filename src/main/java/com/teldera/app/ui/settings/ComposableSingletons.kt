/*
 * Holds the usage guide screen's building blocks as composable lambdas: a title, back and close
 * icons, a brand title for a top bar, and one content lambda per guide topic. guideContent ties
 * them together by placing each topic's content lambda in a UsageGuideSection, with a picture
 * resource for all but the first, inside a single scrolling column. Because every part is a val on
 * an object, each lambda is created once and the same instance is passed wherever it is used.
 */
package com.teldera.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.teldera.app.R
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.BrandTitle

object ComposableSingletons {
    object UsageGuideScreenParts {
        val usageGuideTitle: @Composable () -> Unit = { Text("使用说明") }
        val backIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(AppIcons.back),
                contentDescription = "返回"
            )
        }
        /**
         * The RowScope receiver means this lambda can only be invoked inside a row-scoped slot;
         * the 12.dp end padding keeps a gap after the brand title.
         */
        val topAppBarTitle: @Composable RowScope.() -> Unit = {
            BrandTitle(modifier = Modifier.padding(end = 12.dp))
        }
        /**
         * The ColumnScope section lambdas are not shown on their own; guideContent hands each one
         * to UsageGuideSection as its content.
         */
        val importFormatsContent: @Composable ColumnScope.() -> Unit = {
            GuideText(text = "支持导入 txt、Markdown（.md）、DOCX、EPUB、ZIP。")
        }
        val mainScreenContent: @Composable ColumnScope.() -> Unit = {
            GuideIconRow(
                iconRes = AppIcons.quickCreate,
                text = "快捷创建一本新书，直接进入灵感编辑页面，书名依据当前时间自动生成（如 2026-11-13 12:34）。"
            )
            GuideIconRow(
                iconRes = AppIcons.add,
                text = "新建一本书。"
            )
            GuideIconRow(
                iconRes = AppIcons.more,
                text = "展开更多功能。"
            )
        }
        val tagsContent: @Composable ColumnScope.() -> Unit = {
            GuideText(text = "将书架中的书籍按照标签进行分类。")
        }
        /**
         * The three-item pinning limit appears here only as display text; nothing in this file
         * enforces it.
         */
        val detailPageContent: @Composable ColumnScope.() -> Unit = {
            GuideText(text = "左侧信息栏：创建时间、更新时间、章节信息、相关信息、标签（点击可修改）。")
            GuideText(text = "右侧置顶栏：长按章节或相关，选择置顶可将内容置顶到此处（上限3条）。")
            GuideIconRow(
                iconRes = AppIcons.add,
                text = "新建章节或相关。"
            )
            GuideIconRow(
                iconRes = AppIcons.more,
                text = "展开更多功能。"
            )
        }
        /**
         * Introduces two input toggles whose behaviour is described in the moveSelectionContent
         * and punctuationContent sections further down.
         */
        val inputAssistContent: @Composable ColumnScope.() -> Unit = {
            GuideText(
                text = "移动到……开关。"
            )
            GuideText(
                text = "快捷输入标点符号开关。"
            )
        }
        val moveSelectionContent: @Composable ColumnScope.() -> Unit = {
            GuideText(
                text = "选中一段文字后，正文底部显示「移动到……」入口，可以把这段文字挪到别的章节或相关正文末尾。"
            )
        }
        val punctuationContent: @Composable ColumnScope.() -> Unit = {
            GuideText(
                text = "键盘上方显示一排常用标点，点一下插入到光标处，只在键盘弹出时出现。"
            )
        }
        /**
         * Modifier order matters: padding(innerPadding) comes before verticalScroll, so the insets
         * passed in stay fixed while the content scrolls, whereas the 16.dp and 12.dp padding
         * comes after it and scrolls with the text. The scroll state is remembered inside this
         * lambda, so it lasts only as long as this call stays in the composition.
         */
        val guideContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // This is the only one of the seven sections that passes no imageRes, so it gets
                // whatever default UsageGuideSection declares.
                UsageGuideSection(
                    title = "导入格式支持",
                    content = importFormatsContent
                )
                // A 12.dp spacer separates each pair of neighbouring sections: there are six
                // spacers for seven sections, and none after the last.
                Spacer(modifier = Modifier.height(12.dp))
                UsageGuideSection(
                    title = "主界面",
                    content = mainScreenContent,
                    imageRes = R.drawable.usage_guide_main
                )
                Spacer(modifier = Modifier.height(12.dp))
                UsageGuideSection(
                    title = "按标签分类",
                    content = tagsContent,
                    imageRes = R.drawable.usage_guide_tags
                )
                Spacer(modifier = Modifier.height(12.dp))
                UsageGuideSection(
                    title = "书籍详情页",
                    content = detailPageContent,
                    imageRes = R.drawable.usage_guide_detail
                )
                Spacer(modifier = Modifier.height(12.dp))
                UsageGuideSection(
                    title = "输入协助",
                    content = inputAssistContent,
                    imageRes = R.drawable.usage_guide_input_assist
                )
                Spacer(modifier = Modifier.height(12.dp))
                UsageGuideSection(
                    title = "移动到……",
                    content = moveSelectionContent,
                    imageRes = R.drawable.usage_guide_move_selection
                )
                Spacer(modifier = Modifier.height(12.dp))
                UsageGuideSection(
                    title = "快捷输入标点符号",
                    content = punctuationContent,
                    imageRes = R.drawable.usage_guide_punctuation
                )
            }
        }
        /**
         * Built the same way as backIcon, but with the close resource; the content description
         * gives screen readers a label for the icon.
         */
        val closeIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(AppIcons.close),
                contentDescription = "关闭"
            )
        }
    }
}
