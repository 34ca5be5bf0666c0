package com.teldera.app.data

import android.content.Context

/**
 * 저장된 단어 수를 1회 재계산하는 마이그레이션.
 *
 * SharedPreferences에 기록된 버전으로 가드한다. 이미 백필된 경우(=가드 버전 기록됨)에는
 * 아무 일도 하지 않는다.
 */
object WordCountBackfill {

    private const val PREFS_NAME = "word_count_backfill"
    private const val KEY_VERSION = "version"

    /**
     * 백필 버전. 기록이 없으면 0으로 읽힌다.
     */
    private const val CURRENT_VERSION = 2

    /** 아직 백필 기록이 없으면 단어 수를 재계산하고 버전을 기록. 이미 끝났으면 no-op. */
    suspend fun runIfNeeded(context: Context, repository: WriterRepository): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Raising CURRENT_VERSION reruns the backfill on installs that stored a lower version.
        if (prefs.getInt(KEY_VERSION, 0) >= CURRENT_VERSION) return false
        repository.recalculateWordCounts()
        // The version is written only after recalculation returns, so a thrown error means the
        // next run retries.
        prefs.edit().putInt(KEY_VERSION, CURRENT_VERSION).apply()
        return true
    }
}
