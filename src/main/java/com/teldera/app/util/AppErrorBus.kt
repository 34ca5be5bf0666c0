/*
 * Shows background-task failures as short Toasts. init must run first: show reads the lateinit
 * application context that init stores, then posts the Toast on the main dispatcher.
 */
package com.teldera.app.util

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 全局错误提示：后台任务失败时直接以 Toast 告知用户。
 */
object AppErrorBus {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    suspend fun show(message: String) = withContext(Dispatchers.Main) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }
}
