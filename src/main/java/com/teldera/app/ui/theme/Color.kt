package com.teldera.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Default token set and also the fallback for LocalWriterColors. Colors are ARGB with alpha in the
 * top byte, so 0x14000000 is black at 20/255 (about 8%), 0x33 about 20%, 0x73 about 45%, and
 * 0xD9FFFFFF is white at about 85%.
 */
val PureWhiteColors = WriterColorTokens(
    background = Color(0xFF111111),
    inkText = Color(0xFFFFFFFF),
    mutedText = Color(0xFFECECEC),
    surface = Color(0xFF111111),
    card = Color(0xFFFFFFFF),
    mutedSurface = Color(0xFF5C5C5C),
    primaryText = Color(0xFFFFFFFF),
    divider = Color(0xFFF0F0F0),
    chipIconContainer = Color(0xFF1A1A1A),
    toolbarChrome = Color(0xFF8C8C8C),
    chipBorder = Color(0xFFFFFFFF),
    chipSurface = Color(0xFFF2F2F2),
    chipText = Color(0xFF1A1A1A),
    topBarSurface = Color(0xFFF7F7F7),
    inkSeed = Color(0xFF111111),
    onInkSeed = Color(0xFFFFFFFF),
    inkSoft = Color(0xFF111111),
    inkBody = Color(0xFFEFEFEF),
    inkHighlight = Color(0xFF5C5C5C),
    inkDivider = Color(0xFFFFFFFF),
    overlayScrim = Color(0xFF1A1A1A),
    overlaySheetSurface = Color(0xFFF7F7F7),
    onOverlaySheet = Color(0xFF111111),
    primaryAction = Color(0xFFFFFFFF),
    onPrimaryAction = Color(0xFFF2F2F2),
    danger = Color(0xFF111111),
    onDanger = Color(0xFF8C8C8C),
    modifiedTabText = Color(0xFFE5E5E5),
    secondarySurface = Color(0xFF000000),
    onSecondarySurface = Color(0xFFFFFFFF),
    modifiedSurface = Color(0xFFE6E6E6),
    onModifiedSurface = Color(0xFFFFFFFF),
    success = Color(0xFFFAFAFA),
    onSuccess = Color(0xFFF2F2F2),
    successContainer = Color(0xFFFFFFFF),
    onSuccessContainer = Color(0xFFE6E6E6),
    contrastText = Color(0xFFFFFFFF),
    hairline = Color(0xFFFFFFFF),
    headlineText = Color(0xFF111111),
    bodyText = Color(0xFF111111),
    captionText = Color(0xFF767676),
    pressedOverlay = Color(0x14000000),
    shadow = Color(0x33000000),
    selectedSurface = Color(0xFFF2F2F2),
    onSelectedSurface = Color(0xFF1A1A1A),
    dialogScrim = Color(0x73000000),
    floatingSurface = Color(0xFFFFFFFF),
    frostedSurface = Color(0xD9FFFFFF),
    onFloatingSurface = Color(0xFF1A1A1A),
    iconTint = Color(0xFF8C8C8C),
    disabledIcon = Color(0xFFC7C7C7),
    placeholderText = Color(0xFF8C8C8C),
    inputBorder = Color(0xFFE5E5E5),
    inputLabel = Color(0xFF5C5C5C),
    inputSurface = Color(0xFFF2F2F2),
    menuSurface = Color(0xFFFFFFFF),
    menuIcon = Color(0xFF8C8C8C),
    menuText = Color(0xFF111111),
    tabBarSurface = Color(0xFFFFFFFF),
    tabIndicatorTrack = Color(0xFFF2F2F2),
    tabSelectedText = Color(0xFF111111),
    tabUnselectedText = Color(0xFF5C5C5C),
    editorSurface = Color(0xFFFFFFFF),
    editorLineHighlight = Color(0xFFF2F2F2),
    editorText = Color(0xFF111111),
)

/**
 * As a static local, providing a different token set recomposes the whole subtree below the
 * provider rather than only the places that read it. Where no provider exists, reads get
 * PureWhiteColors.
 */
val LocalWriterColors = staticCompositionLocalOf { PureWhiteColors }
