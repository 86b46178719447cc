/*
 * Holds a preset's name paired with a hex string value.
 */
package com.teldalor.ui.screen.settings

private data class SeedPreset(
    val name: String,
    val hex: String
)
