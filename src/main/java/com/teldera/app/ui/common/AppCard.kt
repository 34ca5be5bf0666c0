/*
 * Provides one flat outlined card for app pages, plus the default corner shape for it. Both are
 * taken from AppCorners.large, so code that uses CardCorner gets the same corners as the card.
 */
package com.teldera.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.teldera.app.ui.theme.AppCorners

/** App 页面常用轻薄边框卡片。 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    shape: Shape = AppCorners.large,
    content: @Composable ColumnScope.() -> Unit
) {
    // Elevation is zero, so the card is marked only by its 1dp outlineVariant border. Its
    // container uses the lowest surface container color, and its content uses onSurface.
    OutlinedCard(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.outlinedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        elevation = CardDefaults.outlinedCardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content
    )
}

/** 卡片默认圆角。 */
val CardCorner: CornerBasedShape = AppCorners.large
