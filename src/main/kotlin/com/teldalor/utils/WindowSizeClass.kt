package com.teldalor.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Window width classes, on the Material breakpoints 600, 840, 1200 and 1600 dp.
 */
enum class WindowSizeClass { Compact, Medium, Expanded, Large, ExtraLarge }

fun calculateWindowSizeClass(width: Dp, height: Dp): WindowSizeClass = when {
    width < 600.dp -> WindowSizeClass.Compact
    width < 840.dp -> WindowSizeClass.Medium
    width < 1200.dp -> WindowSizeClass.Expanded
    width < 1600.dp -> WindowSizeClass.Large
    else -> WindowSizeClass.ExtraLarge
}

/**
 * How many grid columns fit [width]: one per 360 dp, at least one.
 */
fun calculateGridColumnCount(width: Dp, height: Dp): Int = (width / 360.dp).toInt().coerceAtLeast(1)
