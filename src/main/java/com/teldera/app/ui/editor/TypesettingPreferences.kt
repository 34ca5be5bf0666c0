/*
 * Keeps two typesetting settings, paragraph indent and paragraph spacing, in process-wide state
 * flows that the UI can collect. Until ensureInit runs, the flows hold the defaults (true and
 * NONE), and the setters change only the flows because prefs is still null. ensureInit loads the
 * stored values once, and after that each setter also writes its value to disk asynchronously with
 * apply.
 */
package com.teldera.app.ui.editor

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Typesetting preferences persisted in SharedPreferences.
 * Values are exposed as state flows; storage is attached on the first [ensureInit] call.
 */
object TypesettingPreferences {
    private const val FILE_NAME = "typesetting_prefs"
    private const val KEY_INDENT = "indent_enabled"
    private const val KEY_PARAGRAPH_SPACING = "paragraph_spacing"

    private var prefs: SharedPreferences? = null

    private val _indentEnabled = MutableStateFlow(true)
    val indentEnabled: StateFlow<Boolean> = _indentEnabled.asStateFlow()

    private val _paragraphSpacing = MutableStateFlow(ParagraphSpacing.NONE)
    val paragraphSpacing: StateFlow<ParagraphSpacing> = _paragraphSpacing.asStateFlow()

    /** Loads the stored values on the first call; later calls do nothing. */
    fun ensureInit(context: Context) {
        // The unlocked check is a fast path. The check inside synchronized stops two first calls
        // that run at the same time from both loading.
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).also {
                    _indentEnabled.value = it.getBoolean(KEY_INDENT, true)
                    // valueOf throws when the stored name matches no constant, and runCatching
                    // then falls back to NONE.
                    _paragraphSpacing.value = runCatching {
                        ParagraphSpacing.valueOf(it.getString(KEY_PARAGRAPH_SPACING, ParagraphSpacing.NONE.name) ?: ParagraphSpacing.NONE.name)
                    }.getOrDefault(ParagraphSpacing.NONE)
                }
            }
        }
    }

    fun setIndentEnabled(enabled: Boolean) {
        _indentEnabled.value = enabled
        // Before ensureInit this change lives only in memory, and a later ensureInit replaces it
        // with the stored value.
        prefs?.edit()?.putBoolean(KEY_INDENT, enabled)?.apply()
    }

    fun setParagraphSpacing(spacing: ParagraphSpacing) {
        _paragraphSpacing.value = spacing
        // Stores the enum name, which ensureInit reads back with valueOf. If a constant is
        // renamed, its old saved value reads as NONE.
        prefs?.edit()?.putString(KEY_PARAGRAPH_SPACING, spacing.name)?.apply()
    }
}
