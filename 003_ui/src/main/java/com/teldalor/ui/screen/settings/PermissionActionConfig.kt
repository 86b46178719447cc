package com.teldalor.ui.screen.settings

/**
 * Bundles the label, enabled flag and click handler of one permission action.
 */
private data class PermissionActionConfig(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
