/*
 * Keeps the backup settings in one private SharedPreferences file. It holds an auto-backup switch
 * (false by default) and the time of the last backup (0 by default). It also holds four values
 * about the most recent zip export: its time (0 by default) and its file name, absolute path and
 * display path (null by default). All three setters use commit(), which writes synchronously on
 * the calling thread, so each value is on disk when the call returns.
 */
package com.teldera.app.util.backup

import android.content.Context
import android.content.SharedPreferences

/**
 * 自动备份总开关、"最近一次备份时间"与最近一次导出 zip 的记录，
 * 存于私有 SharedPreferences。
 */
object BackupSettings {
    private const val FILE_NAME = "backup_prefs"
    private const val KEY_AUTO_ENABLED = "auto_enabled"
    private const val KEY_LAST_BACKUP_AT = "last_backup_at"
    private const val KEY_LAST_ZIP_SAVED_AT = "last_zip_saved_at"
    private const val KEY_LAST_ZIP_NAME = "last_zip_name"
    private const val KEY_LAST_ZIP_PATH = "last_zip_path"
    private const val KEY_LAST_ZIP_DISPLAY_PATH = "last_zip_display_path"

    /**
     * Going through applicationContext means any Context the caller passes resolves to the same
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun isAutoEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_ENABLED, false)

    fun setAutoEnabled(context: Context, enabled: Boolean) {
        // commit() 同步写，返回时已落盘
        prefs(context).edit().putBoolean(KEY_AUTO_ENABLED, enabled).commit()
    }

    /** 上次成功备份的毫秒时间戳；从未备份过返回 0 */
    fun lastBackupAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_BACKUP_AT, 0L)

    fun markBackupDone(context: Context, at: Long = System.currentTimeMillis()) {
        // 同 setAutoEnabled，commit() 同步写
        prefs(context).edit().putLong(KEY_LAST_BACKUP_AT, at).commit()
    }

    /** 上次把整份备份导出为 zip 的毫秒时间戳；从未导出过返回 0 */
    fun lastZipSavedAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_ZIP_SAVED_AT, 0L)

    /** 上次导出的 zip 文件名；从未导出过返回 null */
    fun lastZipFileName(context: Context): String? =
        prefs(context).getString(KEY_LAST_ZIP_NAME, null)

    /** 上次导出 zip 的绝对路径；从未导出过返回 null */
    fun lastZipPath(context: Context): String? =
        prefs(context).getString(KEY_LAST_ZIP_PATH, null)

    /** 上次导出 zip 的用户可读路径；从未导出过返回 null */
    fun lastZipDisplayPath(context: Context): String? =
        prefs(context).getString(KEY_LAST_ZIP_DISPLAY_PATH, null)

    /** 记录一次成功导出的 zip（文件名 + 绝对路径 + 用户可读路径 + 时间）。
     *  同 setAutoEnabled，commit() 同步写 */
    fun markZipSaved(
        context: Context,
        fileName: String,
        absolutePath: String,
        displayPath: String,
        at: Long = System.currentTimeMillis(),
    ) {
        // All four values go into one editor and one commit(), so the time, name and both paths
        // are written together rather than in four separate commits.
        prefs(context).edit()
            .putLong(KEY_LAST_ZIP_SAVED_AT, at)
            .putString(KEY_LAST_ZIP_NAME, fileName)
            .putString(KEY_LAST_ZIP_PATH, absolutePath)
            .putString(KEY_LAST_ZIP_DISPLAY_PATH, displayPath)
            .commit()
    }
}
