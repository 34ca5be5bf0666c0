package com.teldera.app.data

/** How the library shelf renders books. */
enum class LibraryLayout {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    GRID,

    LIST,
}
