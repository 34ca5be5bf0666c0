/*
 * Collects a Unit-only flow and shows a long toast for each emission, saying that automatic saving
 * failed.
 */
package com.teldera.app.ui.editor

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class EditorScreenAutoSaveFailedCollector(private val context: Context) :
    FlowCollector<Unit> {
                override suspend fun emit(value: Unit) {
                    Toast.makeText(
                        context,
                        "自动保存失败，请检查存储空间或稍后重试",
                        Toast.LENGTH_LONG
                    ).show()
                }
}
