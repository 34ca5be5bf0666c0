/*
 * The whole backup preview: the schema version, the previewed books and the backup-wide warnings.
 */
package com.teldera.app.util.importer

data class BackupPreviewPlan(
    val schemaVersion: Int,
    val books: List<BackupPreviewBook>,
    val warnings: List<String>
)
