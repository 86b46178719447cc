/*
 * Defines a private value type that holds three floats: thumb length, thumb offset and travel
 * length.
 */
package com.teldalor.ui.screen.file

private data class EditorScrollThumbMetrics(
    val thumbLength: Float,
    val thumbOffset: Float,
    val travelLength: Float,
)
