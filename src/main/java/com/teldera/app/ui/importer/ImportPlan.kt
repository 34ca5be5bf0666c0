/*
 * Holds an import's source names, planned books, warnings and destination target.
 */
package com.teldera.app.ui.importer

data class ImportPlan(
    val sourceNames: List<String>,
    val books: List<PlanBook>,
    val warnings: List<String>,
    val target: ImportTarget
)
