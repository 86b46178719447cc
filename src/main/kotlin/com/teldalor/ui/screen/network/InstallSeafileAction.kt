/*
 * Wraps the form state's install request in a no-argument callback object.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.screen.network.form.StorageFormState

private class InstallSeafileAction(
    private val state: StorageFormState
) : () -> Unit {
    override fun invoke() {
        state.installSeafile()
    }
}
