/*
 * Keeps the app's font settings (UI and body font, bold flags, sizes and body line height) in
 * process-wide StateFlows that composables can collect, backed by a private SharedPreferences
 * file. ensureInit loads the stored values once, with sizes clamped and unknown font names turned
 * into SYSTEM. Until it has run, setters and resets change only the in-memory flows and nothing is
 * saved. Each setter updates its flow first and then queues the write with apply(), so observers
 * see the change before it reaches disk.
 */
package com.teldera.app.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FontPreferences {
    private const val FILE_NAME = "font_prefs"

    // UI 字体选择
    private val _uiFont = MutableStateFlow(AppFont.SYSTEM)
    val uiFont: StateFlow<AppFont> = _uiFont.asStateFlow()

    // 正文字体选择
    private val _bodyFont = MutableStateFlow(AppFont.SYSTEM)
    val bodyFont: StateFlow<AppFont> = _bodyFont.asStateFlow()

    // UI 加粗开关
    private val _uiBold = MutableStateFlow(false)
    val uiBold: StateFlow<Boolean> = _uiBold.asStateFlow()

    // 正文加粗开关
    private val _bodyBold = MutableStateFlow(false)
    val bodyBold: StateFlow<Boolean> = _bodyBold.asStateFlow()

    // UI 字号（sp）
    private val _uiFontSize = MutableStateFlow(FONT_SIZE_DEFAULT_SP)
    val uiFontSize: StateFlow<Int> = _uiFontSize.asStateFlow()

    // 正文字号（sp）
    private val _bodyFontSize = MutableStateFlow(FONT_SIZE_DEFAULT_SP)
    val bodyFontSize: StateFlow<Int> = _bodyFontSize.asStateFlow()

    // 正文行距（sp）— 用于设定每行文字高度
    private val _bodyLineHeight = MutableStateFlow(BODY_LINE_HEIGHT_DEFAULT_SP)
    val bodyLineHeight: StateFlow<Int> = _bodyLineHeight.asStateFlow()

    /**
     * Renaming any of these keys orphans the stored value, and the reader then falls back to its
     * default.
     */
    private const val KEY_UI_FONT = "ui_font"
    private const val KEY_BODY_FONT = "body_font"
    private const val KEY_UI_BOLD = "ui_bold"
    private const val KEY_BODY_BOLD = "body_bold"
    private const val KEY_UI_FONT_SIZE = "ui_font_size"
    private const val KEY_BODY_FONT_SIZE = "body_font_size"
    private const val KEY_BODY_LINE_HEIGHT = "body_line_height"

    // 未初始化时为 null，此时设置只更新内存中的值，不写入存储
    private var prefs: SharedPreferences? = null

    /**
     * The unlocked check skips the lock once loaded, and the second check inside synchronized
     * stops two concurrent first calls from both loading.
     */
    fun ensureInit(context: Context) {
        if (prefs != null) return
        synchronized(this) {
            if (prefs != null) return

            // Only the application context is used, so callers may pass any Context.
            val sharedPreferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            prefs = sharedPreferences
            // These reads overwrite whatever a setter put in the flows before init, so memory-only
            // changes made earlier are replaced by the stored or default values.
            _uiFont.value = readFont(sharedPreferences, KEY_UI_FONT)
            _bodyFont.value = readFont(sharedPreferences, KEY_BODY_FONT)
            _uiBold.value = sharedPreferences.getBoolean(KEY_UI_BOLD, false)
            _bodyBold.value = sharedPreferences.getBoolean(KEY_BODY_BOLD, false)
            _uiFontSize.value = readSize(sharedPreferences, KEY_UI_FONT_SIZE, FONT_SIZE_DEFAULT_SP, FONT_SIZE_MIN_SP, FONT_SIZE_MAX_SP)
            _bodyFontSize.value = readSize(sharedPreferences, KEY_BODY_FONT_SIZE, FONT_SIZE_DEFAULT_SP, FONT_SIZE_MIN_SP, FONT_SIZE_MAX_SP)
            _bodyLineHeight.value = readSize(sharedPreferences, KEY_BODY_LINE_HEIGHT, BODY_LINE_HEIGHT_DEFAULT_SP, BODY_LINE_HEIGHT_MIN_SP, BODY_LINE_HEIGHT_MAX_SP)
        }
    }

    fun setUiFont(font: AppFont) {
        _uiFont.value = font
        prefs?.edit()?.putString(KEY_UI_FONT, font.name)?.apply()
    }

    fun setBodyFont(font: AppFont) {
        _bodyFont.value = font
        prefs?.edit()?.putString(KEY_BODY_FONT, font.name)?.apply()
    }

    fun setUiBold(bold: Boolean) {
        _uiBold.value = bold
        prefs?.edit()?.putBoolean(KEY_UI_BOLD, bold)?.apply()
    }

    fun setBodyBold(bold: Boolean) {
        _bodyBold.value = bold
        prefs?.edit()?.putBoolean(KEY_BODY_BOLD, bold)?.apply()
    }

    fun setUiFontSize(sizeSp: Int) {
        // Clamping happens before both the flow update and the write, so memory and storage hold
        // the same in-range value. For example, a size above FONT_SIZE_MAX_SP becomes
        // FONT_SIZE_MAX_SP in both places.
        val clampedSize = sizeSp.coerceIn(FONT_SIZE_MIN_SP, FONT_SIZE_MAX_SP)
        _uiFontSize.value = clampedSize
        prefs?.edit()?.putInt(KEY_UI_FONT_SIZE, clampedSize)?.apply()
    }

    fun setBodyFontSize(sizeSp: Int) {
        val clampedSize = sizeSp.coerceIn(FONT_SIZE_MIN_SP, FONT_SIZE_MAX_SP)
        _bodyFontSize.value = clampedSize
        prefs?.edit()?.putInt(KEY_BODY_FONT_SIZE, clampedSize)?.apply()
    }

    fun setBodyLineHeight(lineHeightSp: Int) {
        // The line height has its own range, separate from the font size range, so it is not tied
        // to the body font size.
        val clampedLineHeight = lineHeightSp.coerceIn(BODY_LINE_HEIGHT_MIN_SP, BODY_LINE_HEIGHT_MAX_SP)
        _bodyLineHeight.value = clampedLineHeight
        prefs?.edit()?.putInt(KEY_BODY_LINE_HEIGHT, clampedLineHeight)?.apply()
    }

    /**
     * All seven values go through one editor and one apply(), so they are saved together rather
     * than one key at a time.
     */
    fun resetToDefaults() {
        _uiFont.value = AppFont.SYSTEM
        _bodyFont.value = AppFont.SYSTEM
        _uiBold.value = false
        _bodyBold.value = false
        _uiFontSize.value = FONT_SIZE_DEFAULT_SP
        _bodyFontSize.value = FONT_SIZE_DEFAULT_SP
        _bodyLineHeight.value = BODY_LINE_HEIGHT_DEFAULT_SP
        // The defaults are written out as explicit values rather than removed, so the stored file
        // ends up matching what readFont and readSize would return anyway.
        prefs?.edit()
            ?.putString(KEY_UI_FONT, AppFont.SYSTEM.name)
            ?.putString(KEY_BODY_FONT, AppFont.SYSTEM.name)
            ?.putBoolean(KEY_UI_BOLD, false)
            ?.putBoolean(KEY_BODY_BOLD, false)
            ?.putInt(KEY_UI_FONT_SIZE, FONT_SIZE_DEFAULT_SP)
            ?.putInt(KEY_BODY_FONT_SIZE, FONT_SIZE_DEFAULT_SP)
            ?.putInt(KEY_BODY_LINE_HEIGHT, BODY_LINE_HEIGHT_DEFAULT_SP)
            ?.apply()
    }

    // 重置所有 UI 相关设置为默认值，不影响正文的字体、大小和行距
    fun resetUiToDefaults() {
        _uiFont.value = AppFont.SYSTEM
        _uiBold.value = false
        _uiFontSize.value = FONT_SIZE_DEFAULT_SP
        prefs?.edit()
            ?.putString(KEY_UI_FONT, AppFont.SYSTEM.name)
            ?.putBoolean(KEY_UI_BOLD, false)
            ?.putInt(KEY_UI_FONT_SIZE, FONT_SIZE_DEFAULT_SP)
            ?.apply()
    }

    // 重置所有正文相关设置为默认值，不影响 UI 的字体和大小
    fun resetBodyToDefaults() {
        _bodyFont.value = AppFont.SYSTEM
        _bodyBold.value = false
        _bodyFontSize.value = FONT_SIZE_DEFAULT_SP
        _bodyLineHeight.value = BODY_LINE_HEIGHT_DEFAULT_SP
        prefs?.edit()
            ?.putString(KEY_BODY_FONT, AppFont.SYSTEM.name)
            ?.putBoolean(KEY_BODY_BOLD, false)
            ?.putInt(KEY_BODY_FONT_SIZE, FONT_SIZE_DEFAULT_SP)
            ?.putInt(KEY_BODY_LINE_HEIGHT, BODY_LINE_HEIGHT_DEFAULT_SP)
            ?.apply()
    }

    private fun readFont(sharedPreferences: SharedPreferences, key: String): AppFont {
        // A missing key gives SYSTEM. A stored name that matches no current entry also gives
        // SYSTEM, where valueOf would have thrown.
        val storedFontName = sharedPreferences.getString(key, null) ?: return AppFont.SYSTEM
        return AppFont.entries.firstOrNull { it.name == storedFontName } ?: AppFont.SYSTEM
    }

    private fun readSize(
        sharedPreferences: SharedPreferences,
        key: String,
        defaultValue: Int,
        min: Int,
        max: Int
    ): Int {
        // Stored values are clamped again on read, so a value outside the current min to max range
        // still loads as an in-range size.
        val value = sharedPreferences.getInt(key, defaultValue)
        return value.coerceIn(min, max)
    }
}
