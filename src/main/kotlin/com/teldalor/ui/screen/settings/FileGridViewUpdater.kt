/*
 * Turns DrawerState's file-grid setting into a Boolean callback that passes each value unchanged.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.ui.state.main.DrawerState

internal class FileGridViewUpdater(
    private val state: DrawerState,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        state.updateFileGridView(value)
    }
}
