/*
 * Wraps the form state's sharing authorization in a no-argument callback object.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.screen.network.form.StorageFormState

private class AuthorizeSharingAction(
    private val state: StorageFormState
) : () -> Unit {
    override fun invoke() {
        state.authorizeSharing()
    }
}
