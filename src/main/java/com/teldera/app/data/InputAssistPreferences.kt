/*
 * Keeps two editor toggles as observable StateFlows backed by one SharedPreferences file.
 * ensureInit must run before the setters persist anything: until then the flows show the defaults
 * (move selection off, punctuation bar on), and the setters change only the in-memory value
 * because prefs is still null.
 */
package com.teldera.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Global toggles for the optional input-assist tools in the editor:
 * - cursor/selection movement
 * - punctuation bar
 */
object InputAssistPreferences {
    private const val FILE_NAME = "input_assist_prefs"
    private const val KEY_MOVE_SELECTION = "move_selection_enabled"
    private const val KEY_PUNCTUATION_BAR = "punctuation_bar_enabled"

    /**
     * Null until ensureInit runs, so it also serves as the init-done flag.
     */
    private var prefs: SharedPreferences? = null

    private val _moveSelectionEnabled = MutableStateFlow(false)
    val moveSelectionEnabled: StateFlow<Boolean> = _moveSelectionEnabled.asStateFlow()

    private val _punctuationBarEnabled = MutableStateFlow(true)
    val punctuationBarEnabled: StateFlow<Boolean> = _punctuationBarEnabled.asStateFlow()

    /** Loads the persisted values once; later calls do nothing. */
    fun ensureInit(context: Context) {
        if (prefs != null) return
        // The check is repeated under the lock so two threads that both pass the first check load
        // the values only once.
        synchronized(this) {
            if (prefs != null) return
            val sp = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            prefs = sp
            _moveSelectionEnabled.value = sp.getBoolean(KEY_MOVE_SELECTION, false)
            _punctuationBarEnabled.value = sp.getBoolean(KEY_PUNCTUATION_BAR, true)
        }
    }

    fun setMoveSelectionEnabled(enabled: Boolean) {
        _moveSelectionEnabled.value = enabled
        // The flow updates first, so observers react at once; apply() writes to disk in the
        // background.
        prefs?.edit()?.putBoolean(KEY_MOVE_SELECTION, enabled)?.apply()
    }

    fun setPunctuationBarEnabled(enabled: Boolean) {
        _punctuationBarEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_PUNCTUATION_BAR, enabled)?.apply()
    }
}
