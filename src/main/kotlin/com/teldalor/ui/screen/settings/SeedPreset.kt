/*
 * Pairs a display name with a seed value kept as hex text.
 */
package com.teldalor.ui.screen.settings

internal data class SeedPreset(
    val name: String,
    val hex: String
)
