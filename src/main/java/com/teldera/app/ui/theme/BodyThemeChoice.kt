/*
 * Models the three ways a body theme can be chosen, each giving an id and a display label.
 */
package com.teldera.app.ui.theme

sealed interface BodyThemeChoice {
    val id: String
        get() = when (this) {
            FollowUi -> "follow"
            is Paper -> theme.name
            Custom -> "custom"
        }

    val label: String
        get() = when (this) {
            FollowUi -> "跟随界面"
            is Paper -> theme.label
            Custom -> "自定义"
        }

    data object FollowUi : BodyThemeChoice
    data class Paper(val theme: AppTheme) : BodyThemeChoice
    data object Custom : BodyThemeChoice
}
