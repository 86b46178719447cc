/*
 * Describes a settings row: identifier, texts and click handler.
 */
package com.teldalor.ui.screen.settings

private data class SettingItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit
)
