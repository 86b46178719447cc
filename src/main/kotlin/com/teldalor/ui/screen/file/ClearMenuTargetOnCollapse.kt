/*
 * Handles a menu's expanded flag and resets the shared menu target to null when that menu
 * collapses.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

internal class ClearMenuTargetOnCollapse(
    private val itemOperationKey: String,
    private val menuTargetKey: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        // Only this item's own key is cleared, so a collapse here leaves a target another item set
        // untouched.
        if (!expanded && menuTargetKey.value == itemOperationKey) {
            menuTargetKey.value = null
        }
    }
}
