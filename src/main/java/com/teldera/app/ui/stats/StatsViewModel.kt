package com.teldera.app.ui.stats

/** Number of recent days. */
const val RECENT_DAYS = 7
