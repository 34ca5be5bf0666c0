/*
 * Holds the editor's line-guide toggle, line, text and background colors, and an optional
 * background image path as StateFlows for the UI to observe, and mirrors each change into one
 * private SharedPreferences file. ensureInit must run once with a Context before any change is
 * saved. It binds the preferences and replaces the built-in defaults with stored values. Each
 * setter updates its flow first, then writes asynchronously through apply.
 */
package com.teldera.app.ui.editor

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 编辑区个性化：常驻行线、文字 / 底 / 线用色、底图。
 *
 * 全局共享一份（不按章节存）。内存镜像给 Compose 观察，SharedPreferences 持久化，初始化时恢复。
 */
object EditorPersonalization {

    private const val FILE_NAME = "editor_personalization"
    private const val KEY_LINE_GUIDE = "line_guide"
    private const val KEY_LINE_COLOR = "line_color"
    private const val KEY_TEXT_COLOR = "text_color"
    private const val KEY_BACKGROUND_COLOR = "background_color"
    private const val KEY_BACKGROUND_IMAGE = "background_image"

    /**
     * Null until ensureInit runs. Setters called before then change only the in-memory flows, so
     * those values are not saved, and ensureInit later overwrites them with stored ones.
     */
    private var prefs: SharedPreferences? = null

    private val _lineGuide = MutableStateFlow(true)
    /** 是否显示常驻行线，默认开。 */
    val lineGuide = _lineGuide.asStateFlow()

    private val _lineColor = MutableStateFlow(DefaultEditorLineColor.toArgb())
    /** 行线颜色 ARGB。 */
    val lineColor = _lineColor.asStateFlow()

    private val _textColor = MutableStateFlow(DefaultEditorTextColor.toArgb())
    /** 正文文字颜色 ARGB。 */
    val textColor = _textColor.asStateFlow()

    private val _backgroundColor = MutableStateFlow(DefaultEditorBackgroundColor.toArgb())
    /** 编辑区底色 ARGB。 */
    val backgroundColor = _backgroundColor.asStateFlow()

    private val _backgroundImage = MutableStateFlow<String?>(null)
    /** 编辑区底图路径；null 表示无底图。 */
    val backgroundImage = _backgroundImage.asStateFlow()

    /** 从 SP 恢复设置，只在首次调用时生效。 */
    fun ensureInit(context: Context) {
        // Unlocked fast path for repeat calls. The second check inside the lock stops two
        // concurrent first calls from both loading.
        if (prefs != null) return
        synchronized(this) {
            if (prefs != null) return
            val sp = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            prefs = sp
            _lineGuide.value = sp.getBoolean(KEY_LINE_GUIDE, true)
            _lineColor.value = sp.getInt(KEY_LINE_COLOR, DefaultEditorLineColor.toArgb())
            _textColor.value = sp.getInt(KEY_TEXT_COLOR, DefaultEditorTextColor.toArgb())
            _backgroundColor.value = sp.getInt(KEY_BACKGROUND_COLOR, DefaultEditorBackgroundColor.toArgb())
            _backgroundImage.value = sp.getString(KEY_BACKGROUND_IMAGE, null)
        }
    }

    fun setLineGuide(enabled: Boolean) {
        _lineGuide.value = enabled
        prefs?.edit()?.putBoolean(KEY_LINE_GUIDE, enabled)?.apply()
    }

    fun setLineColor(argb: Int) {
        _lineColor.value = argb
        prefs?.edit()?.putInt(KEY_LINE_COLOR, argb)?.apply()
    }

    fun setTextColor(argb: Int) {
        _textColor.value = argb
        prefs?.edit()?.putInt(KEY_TEXT_COLOR, argb)?.apply()
    }

    fun setBackgroundColor(argb: Int) {
        _backgroundColor.value = argb
        prefs?.edit()?.putInt(KEY_BACKGROUND_COLOR, argb)?.apply()
    }

    fun setBackgroundImage(path: String?) {
        _backgroundImage.value = path
        // A null path removes the key instead of storing a value, so the null default in
        // ensureInit's getString reads it back as no image.
        prefs?.edit()?.apply {
            if (path == null) remove(KEY_BACKGROUND_IMAGE) else putString(KEY_BACKGROUND_IMAGE, path)
        }?.apply()
    }
}
