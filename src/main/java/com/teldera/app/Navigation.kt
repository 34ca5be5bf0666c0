/*
 * Builds the app's navigation around one back stack of route objects that starts at LibraryRoute.
 * That stack drives both the bottom tab bar and a NavDisplay that maps each route type to its
 * screen. Screens do not navigate on their own: each gets callbacks that either push a new route
 * onto the shared stack or pop the last one. The single WriterRepository is passed to every screen
 * that reads or writes data. A tab switch replaces the whole stack, so its first element names the
 * active tab.
 */
package com.teldera.app

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.teldera.app.data.WriterRepository
import com.teldera.app.ui.backup.BackupHistoryScreen
import com.teldera.app.ui.backup.BackupScreen
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.detail.BookDetailScreen
import com.teldera.app.ui.editor.EditorScreen
import com.teldera.app.ui.library.LibraryScreen
import com.teldera.app.ui.search.ChapterSearchScreen
import com.teldera.app.ui.settings.DeletedBookStatsScreen
import com.teldera.app.ui.settings.FontSettingsScreen
import com.teldera.app.ui.settings.OcdFriendlyScreen
import com.teldera.app.ui.settings.PrivacyModeScreen
import com.teldera.app.ui.settings.PrivacyScreen
import com.teldera.app.ui.settings.ReaderModeScreen
import com.teldera.app.ui.settings.SettingsScreen
import com.teldera.app.ui.settings.ThemeSettingsScreen
import com.teldera.app.ui.settings.UsageGuideScreen
import com.teldera.app.ui.sort.ChapterSortScreen
import com.teldera.app.ui.sort.LibrarySortScreen
import com.teldera.app.ui.stats.StatsScreen
import com.teldera.app.ui.stats.TodayStatsScreen
import com.teldera.app.ui.theme.LocalWriterColors

/**
 * The order of this list sets the left-to-right order of the tabs. Each tab's route is compared
 * with the bottom of the back stack to decide which tab is highlighted.
 */
private val bottomTabs = listOf(
    BottomTab(LibraryRoute, "书架", AppIcons.home),
    BottomTab(StatisticsRoute, "统计", AppIcons.stats),
    BottomTab(SettingsRoute, "设置", AppIcons.settings)
)

/**
 * Owns all navigation state and takes nothing but the repository, which it forwards unchanged to
 * the screens that need it.
 */
@Composable
fun MainNavigation(repository: WriterRepository) {
    // The stack is restored across configuration changes, and LibraryRoute is used only when it is
    // first created.
    val backStack = rememberNavBackStack(LibraryRoute)
    // The bottom bar is only shown while a single top-level destination is on the stack.
    val showBottomBar = backStack.size == 1
    // This is the bottom of the stack, not its top. It still identifies the tab the user started
    // from while detail screens are stacked above it, and it is null only if the stack is empty.
    val currentTopRoute = backStack.firstOrNull()
    // Both library scroll states are hoisted here, outside NavDisplay's entries. A tab switch
    // clears the stack and discards the library entry's own saved state, but these objects keep
    // the scroll position for when LibraryRoute is shown again.
    val libraryGridState = rememberLazyGridState()
    val libraryListState = rememberLazyListState()
    // The Scaffold's content padding is not applied to NavDisplay as a whole. Only the three tab
    // screens use its bottom value, and only while the bar is visible, so pushed screens extend to
    // the bottom edge.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The Column places a one-pixel-style divider directly above the navigation bar.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    // The bar colour comes from the app's own LocalWriterColors rather than the
                    // Material scheme. Zero tonal elevation stops Material from tinting that
                    // colour.
                    NavigationBar(
                        containerColor = LocalWriterColors.current.bar,
                        tonalElevation = 0.dp
                    ) {
                        // The selected state relies on equality between the route objects held in
                        // bottomTabs and the one at the bottom of the stack.
                        bottomTabs.forEach { tab ->
                            NavigationBarItem(
                                selected = currentTopRoute == tab.route,
                                onClick = {
                                    if (currentTopRoute != tab.route) {
                                        // Switching tabs clears the stack first so no pushed
                                        // screens survive. For example, [SettingsRoute] becomes
                                        // [StatisticsRoute] after tapping the stats tab. Tapping
                                        // the already selected tab changes nothing.
                                        backStack.clear()
                                        // The new tab becomes the only entry, which keeps the
                                        // stack size at 1 and the bar visible.
                                        backStack.add(tab.route)
                                    }
                                },
                                icon = { Icon(painter = painterResource(tab.icon), contentDescription = null) },
                                label = { Text(tab.label) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.primary,
                                    selectedTextColor = MaterialTheme.colorScheme.primary,
                                    indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            )
                        }
                    }
                }
            }
        }
    ) { padding ->
        NavDisplay(
            backStack = backStack,
            onBack = { backStack.removeLastOrNull() },
            modifier = Modifier.fillMaxSize(),
            entryDecorators = listOf(
                rememberSaveableStateHolderNavEntryDecorator(),
                rememberViewModelStoreNavEntryDecorator()
            ),
            predictivePopTransitionSpec = {
                ContentTransform(fadeIn(tween(220)), fadeOut(tween(220)))
            },
            entryProvider = entryProvider {
                // LibraryScreen can push three kinds of route: book detail, an editor opened
                // directly for a book and chapter, and the library reorder screen. It receives the
                // hoisted grid and list states.
                entry<LibraryRoute> {
                    LibraryScreen(
                        repository = repository,
                        onBook = { backStack.add(BookDetailRoute(it)) },
                        onEditor = { bookId, chapterId -> backStack.add(EditorRoute(bookId, chapterId)) },
                        onReorder = { backStack.add(LibrarySortRoute) },
                        modifier = Modifier.padding(bottom = if (showBottomBar) padding.calculateBottomPadding() else 0.dp),
                        gridState = libraryGridState,
                        listState = libraryListState
                    )
                }
                // The reorder screen only pops itself, so back returns to the library with its
                // hoisted scroll state intact.
                entry<LibrarySortRoute> {
                    LibrarySortScreen(
                        repository = repository,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // The stats tab pushes nothing, so it has no navigation callbacks. TodayStatsRoute
                // is reachable only through the editor's onStats callback.
                entry<StatisticsRoute> {
                    StatsScreen(repository, modifier = Modifier.padding(bottom = if (showBottomBar) padding.calculateBottomPadding() else 0.dp))
                }
                entry<TodayStatsRoute> {
                    TodayStatsScreen(repository, onBack = { backStack.removeLastOrNull() })
                }
                // Settings is a hub that pushes one of eight sub-routes. Each of those pops itself
                // on back, returning here with the bar visible again.
                entry<SettingsRoute> {
                    SettingsScreen(
                        onBackup = { backStack.add(BackupRoute) },
                        onFontSettings = { backStack.add(FontSettingsRoute) },
                        onThemeSettings = { backStack.add(ThemeSettingsRoute) },
                        onReaderMode = { backStack.add(ReaderModeRoute) },
                        onPrivacy = { backStack.add(PrivacyRoute) },
                        onPrivacyMode = { backStack.add(PrivacyModeRoute) },
                        onUsageGuide = { backStack.add(UsageGuideRoute) },
                        onOcdFriendly = { backStack.add(OcdFriendlyRoute) },
                        modifier = Modifier.padding(bottom = if (showBottomBar) padding.calculateBottomPadding() else 0.dp)
                    )
                }
                // This is the only settings sub-screen that goes one level deeper. Settings, then
                // OcdFriendly, then DeletedBookStats, and each back press pops a single level.
                entry<OcdFriendlyRoute> {
                    OcdFriendlyScreen(
                        onBack = { backStack.removeLastOrNull() },
                        onDeletedBookStats = { backStack.add(DeletedBookStatsRoute) }
                    )
                }
                // This is one of the settings screens that needs the repository, because it reads
                // stored data.
                entry<DeletedBookStatsRoute> {
                    DeletedBookStatsScreen(
                        repository = repository,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // The next six routes are leaf screens. Each receives only a back callback and no
                // repository.
                entry<PrivacyRoute> {
                    PrivacyScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<PrivacyModeRoute> {
                    PrivacyModeScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<UsageGuideRoute> {
                    UsageGuideScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<FontSettingsRoute> {
                    FontSettingsScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<ThemeSettingsRoute> {
                    ThemeSettingsScreen(onBack = { backStack.removeLastOrNull() })
                }
                entry<ReaderModeRoute> {
                    ReaderModeScreen(onBack = { backStack.removeLastOrNull() })
                }
                // Backup pushes its history screen on top, so leaving history returns to Backup
                // rather than to Settings.
                entry<BackupRoute> {
                    BackupScreen(
                        repository = repository,
                        onBack = { backStack.removeLastOrNull() },
                        onHistory = { backStack.add(BackupHistoryRoute) }
                    )
                }
                // The history screen is given the repository and can only pop back to the backup
                // screen.
                entry<BackupHistoryRoute> {
                    BackupHistoryScreen(
                        repository = repository,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // The book id carried by this route is reused by every route it pushes. For
                // example, choosing a sort mode pushes ChapterSortRoute(route.bookId, mode), so
                // child screens always refer to the same book as their parent.
                entry<BookDetailRoute> { route ->
                    BookDetailScreen(
                        repository = repository,
                        bookId = route.bookId,
                        onBack = { backStack.removeLastOrNull() },
                        onChapter = { backStack.add(EditorRoute(route.bookId, it)) },
                        onSort = { mode -> backStack.add(ChapterSortRoute(route.bookId, mode)) },
                        onSearch = { backStack.add(ChapterSearchRoute(route.bookId)) }
                    )
                }
                // Both the book id and the sort kind are read back from the route object, so the
                // screen's input survives the stack being restored.
                entry<ChapterSortRoute> { route ->
                    ChapterSortScreen(
                        repository = repository,
                        bookId = route.bookId,
                        kind = route.kind,
                        onBack = { backStack.removeLastOrNull() }
                    )
                }
                // Search is reachable from both book detail and the editor. Picking a result
                // pushes an editor above the search screen instead of replacing it, so back
                // returns to the result list.
                entry<ChapterSearchRoute> { route ->
                    ChapterSearchScreen(
                        repository = repository,
                        bookId = route.bookId,
                        onBack = { backStack.removeLastOrNull() },
                        onChapterClick = { chapterId -> backStack.add(EditorRoute(route.bookId, chapterId)) }
                    )
                }
                // The editor can push search, which can push another editor. The stack may
                // therefore grow through repeated editor/search pairs for the same book, and each
                // back press removes only the top one.
                entry<EditorRoute> { route ->
                    EditorScreen(
                        repository = repository,
                        bookId = route.bookId,
                        chapterId = route.chapterId,
                        onBack = { backStack.removeLastOrNull() },
                        onSearch = { backStack.add(ChapterSearchRoute(route.bookId)) },
                        onStats = { backStack.add(TodayStatsRoute) }
                    )
                }
            }
        )
    }
}
