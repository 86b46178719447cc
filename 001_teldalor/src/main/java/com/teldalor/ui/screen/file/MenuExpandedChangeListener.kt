/*
 * Clears the shared menu target when a menu closes, but only if that target still names this item.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

private class MenuExpandedChangeListener(
    private val itemOperationKey: String,
    private val menuTargetKey: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        // A close event from this item's menu must not clear a target that another item has since
        // taken.
        if (!expanded && menuTargetKey.value == itemOperationKey) {
            menuTargetKey.value = null
        }
    }
}
