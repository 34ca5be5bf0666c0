/*
 * Holds two shared no-op composable lambdas, one plain and one with a RowScope receiver, for empty
 * slots.
 */
package com.teldera.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty slot contents used by WriterTopAppBar.
internal object ComposableSingletonsWriterTopAppBar {
  val emptyNavigationIcon: @Composable () -> Unit = {}

  val emptyActions: @Composable RowScope.() -> Unit = {}
}
