/*
 * Shows one long toast for every Unit the flow emits, since the value itself carries nothing and
 * each emission only signals one failure.
 */
package com.teldera.app.ui.detail

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

/** Toasts when saving fails. */
internal class SaveFailureToastCollector(private val context: Context) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Toast.makeText(
            context,
            "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4\u6216\u7a0d\u540e\u91cd\u8bd5",
            Toast.LENGTH_LONG
        ).show()
    }
}
