/*
 * Groups a button's label, enabled flag and click handler into one value.
 */
package com.teldalor.ui.screen.settings

internal data class PermissionActionConfig(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
