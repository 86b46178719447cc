/*
 * Bundles a button label, its enabled flag and the click action.
 */
package com.teldalor.ui.screen.settings

internal data class PermissionActionConfig(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
