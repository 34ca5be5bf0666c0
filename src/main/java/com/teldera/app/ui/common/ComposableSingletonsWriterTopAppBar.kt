package com.teldera.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty slot contents used by WriterTopAppBar.
internal object ComposableSingletonsWriterTopAppBarKt {
  /**
   * Held in one object so every use shares these instances.
   */
  val lambda_1085636784: @Composable () -> Unit = {}

  val lambda_1338938802: @Composable RowScope.() -> Unit = {}
}
