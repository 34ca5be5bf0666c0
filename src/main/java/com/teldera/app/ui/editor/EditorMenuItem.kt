/*
 * Holds one editor menu entry's label, icon, enabled flag and click action.
 */
package com.teldera.app.ui.editor

data class EditorMenuItem(val title: String, val icon: Int, val enabled: Boolean = true, val onClick: () -> Unit)
