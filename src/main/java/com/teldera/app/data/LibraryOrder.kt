package com.teldera.app.data

import android.content.Context
import android.content.SharedPreferences

import com.teldera.app.data.db.BookWithStats

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Same file name as LibraryPrefs, so the two share one prefs file and their keys must stay
 * distinct.
 */
private const val FILE_NAME = "library_prefs"
private const val KEY_ORDER = "book_order"

/**
 * 내 서재 책 순서를 SharedPreferences(콤마 구분 ID)에 영속하고
 * 전 화면에서 공유하는 싱글턴 — [ReaderModePreferences]와 동일 패턴.
 *
 * 정렬 모델:
 *  - `applyOrder(books, ids)` — 저장된 ID 순서에 없는 책을 원래 순서대로 앞에 두고,
 *    그 뒤에 저장된 ID 순서대로 책을 붙인다.
 *  - `ids`는 library의 ID를 사용자가 의도한 순서대로 담는다.
 */
object LibraryOrder {
    private var prefs: SharedPreferences? = null
    private val _ids = MutableStateFlow<List<String>>(emptyList())
    val ids: StateFlow<List<String>> = _ids.asStateFlow()

    fun ensureInit(context: Context) {
        // After the first call, later calls do nothing and their context is ignored.
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                val p = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                prefs = p
                _ids.value = parse(p.getString(KEY_ORDER, null))
            }
        }
    }

    /** [orderedIds]로 저장한다. 빈 리스트를 넣으면 "순서 없음"(=기본 정렬)으로 리셋. */
    fun setOrder(orderedIds: List<String>) {
        _ids.value = orderedIds
        // Before ensureInit, prefs is null, so only the in-memory order changes and nothing is
        // saved.
        prefs?.edit()?.putString(KEY_ORDER, orderedIds.joinToString(","))?.commit()
    }

    /**
     * [books]를 저장된 순서 [orderIds]로 재배열. [orderIds]에 등장하지 않은 책은
     * 원래 리스트 상대 순서대로 맨 앞에 두고, 그 뒤에 [orderIds] 순서의 책을 붙인다.
     */
    fun applyOrder(books: List<BookWithStats>, orderIds: List<String>): List<BookWithStats> {
        if (orderIds.isEmpty()) return books
        // If two books share an ID, associateBy keeps the last one.
        val byId = books.associateBy { it.book.id }
        // IDs with no matching book are dropped.
        val ordered = orderIds.mapNotNull { byId[it] }
        val seen = orderIds.toHashSet()
        val leftovers = books.filterNot { it.book.id in seen }
        // Example: books [a,b,c] with ids [c,a] gives [b,c,a].
        return leftovers + ordered
    }

    /** "a,b,c" → ["a","b","c"]; 널/빈 문자열은 빈 리스트. */
    private fun parse(raw: String?): List<String> = raw
        ?.split(',')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?: emptyList()
}
