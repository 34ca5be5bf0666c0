/*
 * Flushes pending edits before opening search, so search sees the latest text. If the flush
 * returns false or throws, it shows a short toast and does not open search.
 */
package com.teldera.app.ui.editor

import android.content.Context
import android.widget.Toast

import java.util.concurrent.CancellationException

internal class EditorScreenSearchOpenEffect(
    private val viewModel: EditorViewModel,
    private val context: Context,
    private val onOpenSearch: () -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        val flushOk = try {
            viewModel.flushNow()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            false
        }
        if (!flushOk) {
            Toast.makeText(context, "保存失败，暂时无法搜索最新内容，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        onOpenSearch()
    }
}
