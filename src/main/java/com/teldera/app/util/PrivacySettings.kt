/*
 * Keeps three privacy switches as observable StateFlows backed by a private SharedPreferences
 * file. ensureInit loads the stored values once, using a double-checked lock. After that, each
 * setter updates its flow at once and queues the disk write with apply. Before ensureInit runs,
 * prefs is null: the flows read false, and setter changes live only in memory. A later ensureInit
 * then overwrites those changes with the stored values, so callers should initialise before
 * toggling.
 */
package com.teldera.app.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 隐私相关开关（存 SharedPreferences）：
 *  - [hideInRecents]：在最近任务列表里隐藏
 *  - [hideStats]：隐藏统计数字
 *  - [hideBookInfo]：隐藏书籍信息
 */
object PrivacySettings {

    private const val FILE_NAME = "privacy_prefs"
    private const val KEY_HIDE_IN_RECENTS = "hide_in_recents"
    private const val KEY_HIDE_STATS = "hide_stats"
    private const val KEY_HIDE_BOOK_INFO = "hide_book_info"

    /**
     * Null until ensureInit runs; each setter checks it and skips the write while it is null.
     */
    private var prefs: SharedPreferences? = null

    private val _hideInRecents = MutableStateFlow(false)
    val hideInRecents: StateFlow<Boolean> = _hideInRecents.asStateFlow()

    private val _hideStats = MutableStateFlow(false)
    val hideStats: StateFlow<Boolean> = _hideStats.asStateFlow()

    /** 隐藏书籍信息；只影响显示，数据本身不变。 */
    private val _hideBookInfo = MutableStateFlow(false)
    val hideBookInfo: StateFlow<Boolean> = _hideBookInfo.asStateFlow()

    fun ensureInit(context: Context) {
        // Fast path, so repeated calls after the first skip the lock.
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                // Uses the application context, so the singleton holds no reference to the
                // short-lived context that was passed in.
                val p = context.applicationContext
                    .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                prefs = p
                _hideInRecents.value = p.getBoolean(KEY_HIDE_IN_RECENTS, false)
                _hideStats.value = p.getBoolean(KEY_HIDE_STATS, false)
                _hideBookInfo.value = p.getBoolean(KEY_HIDE_BOOK_INFO, false)
            }
        }
    }

    fun setHideInRecents(enabled: Boolean) {
        _hideInRecents.value = enabled
        // The flow is updated before the write, so observers see the new value even when nothing
        // is persisted.
        prefs?.edit()?.putBoolean(KEY_HIDE_IN_RECENTS, enabled)?.apply()
    }

    fun setHideStats(enabled: Boolean) {
        _hideStats.value = enabled
        prefs?.edit()?.putBoolean(KEY_HIDE_STATS, enabled)?.apply()
    }

    fun setHideBookInfo(enabled: Boolean) {
        _hideBookInfo.value = enabled
        prefs?.edit()?.putBoolean(KEY_HIDE_BOOK_INFO, enabled)?.apply()
    }
}
