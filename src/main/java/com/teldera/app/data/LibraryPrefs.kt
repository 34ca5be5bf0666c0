/*
 * Stores the library's chosen view layout in SharedPreferences, falling back to GRID when nothing
 * valid is saved.
 */
package com.teldera.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 서재 UI 설정 — 보기 모드 영속.
 */
class LibraryPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** 서재 보기 모드. 저장값이 손상/미존재면 기본값 GRID. */
    var layout: LibraryLayout
        get() = runCatching {
            // An unknown stored name makes valueOf throw, and runCatching then returns GRID.
            LibraryLayout.valueOf(prefs.getString(KEY_LAYOUT, LibraryLayout.GRID.name) ?: LibraryLayout.GRID.name)
        }.getOrDefault(LibraryLayout.GRID)
        set(value) { prefs.edit().putString(KEY_LAYOUT, value.name).commit() }

    private companion object {
        /**
         * LibraryOrder uses this same file, so keys here must not collide with its book_order key.
         */
        const val FILE_NAME = "library_prefs"
        const val KEY_LAYOUT = "layout"
    }
}
