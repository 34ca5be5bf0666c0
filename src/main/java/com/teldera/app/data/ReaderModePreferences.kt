package com.teldera.app.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val FILE_NAME = "reader_mode_prefs"
private const val KEY_ENABLED = "reader_mode_enabled"

/**
 * 독서 모드 상태를 SharedPreferences에 영속 + StateFlow로 노출하는 싱글턴.
 *
 * - 저장 대상: 단일 Boolean.
 * - 기본값: false.
 */
object ReaderModePreferences {
    private var prefs: SharedPreferences? = null
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** 최초 1회 저장값을 읽어 온다 — 이후 collect가 즉시 올바른 값을 받는다. */
    fun ensureInit(context: Context) {
        // Only the first call reads from disk; the first context's application context is kept.
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                val p = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                prefs = p
                _enabled.value = p.getBoolean(KEY_ENABLED, false)
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        // The flow is updated before the async apply, so collectors see the new value at once.
        _enabled.value = enabled
        // Before ensureInit, prefs is null and the change lives only in memory.
        prefs?.edit()?.putBoolean(KEY_ENABLED, enabled)?.apply()
    }
}
