/*
 * Keeps the UI theme, body theme and splash setting in a private SharedPreferences file and
 * mirrors each in a StateFlow, so WriterTheme recomposes as soon as a setter runs. ensureInit
 * loads saved values once; until then the flows hold defaults and setters change only memory,
 * since prefs is still null.
 */
package com.teldera.app.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the UI theme, the body theme and the splash animation setting.
 * Exposes StateFlows for live apply.
 */
object ThemePreferences {
    private const val FILE_NAME = "theme_prefs"
    private const val KEY_UI_THEME = "ui_theme"
    private const val KEY_SPLASH_ANIMATION = "splash_animation"
    private const val KEY_BODY_THEME = "body_theme"

    private var prefs: SharedPreferences? = null

    private val _uiTheme = MutableStateFlow(AppTheme.PURE_WHITE)
    val uiTheme: StateFlow<AppTheme> = _uiTheme.asStateFlow()

    private val _splashAnimation = MutableStateFlow(true)
    val splashAnimation: StateFlow<Boolean> = _splashAnimation.asStateFlow()

    private val _bodyTheme = MutableStateFlow<BodyThemeChoice?>(null)
    val bodyTheme: StateFlow<BodyThemeChoice?> = _bodyTheme.asStateFlow()

    fun ensureInit(context: Context) {
        if (prefs != null) return
        // The second null check inside the lock stops a thread that waited here from loading again
        // and overwriting values already set.
        synchronized(this) {
            if (prefs != null) return
            val preferences = context.applicationContext
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .also { prefs = it }
            val savedName = preferences.getString(KEY_UI_THEME, null)
            // A missing or unrecognized saved name falls back to PURE_WHITE rather than failing.
            _uiTheme.value = AppTheme.entries.firstOrNull {
                it.name == savedName
            } ?: AppTheme.PURE_WHITE
            _bodyTheme.value = bodyThemeChoiceOf(
                preferences.getString(KEY_BODY_THEME, null),
            )
            _splashAnimation.value = preferences.getBoolean(KEY_SPLASH_ANIMATION, true)
        }
    }

    /**
     * The saved UI theme, loading the preferences first if needed;
     * usable before Compose is up.
     */
    fun savedUiTheme(context: Context): AppTheme {
        ensureInit(context)
        return _uiTheme.value
    }

    fun setUiTheme(theme: AppTheme) {
        _uiTheme.value = theme
        // The flow is updated before the asynchronous apply, so the UI changes without waiting for
        // the disk write.
        prefs?.edit()?.putString(KEY_UI_THEME, theme.name)?.apply()
    }

    fun setSplashAnimation(enabled: Boolean) {
        _splashAnimation.value = enabled
        prefs?.edit()?.putBoolean(KEY_SPLASH_ANIMATION, enabled)?.apply()
    }

    fun setBodyTheme(choice: BodyThemeChoice) {
        _bodyTheme.value = choice
        prefs?.edit()?.putString(KEY_BODY_THEME, choice.id)?.apply()
    }

    /** Records the body surface as the custom theme unless it already is. */
    fun markBodyCustom() {
        // Skipping when already Custom avoids a redundant preference write on every body color
        // edit.
        if (_bodyTheme.value != BodyThemeChoice.Custom) setBodyTheme(BodyThemeChoice.Custom)
    }
}
