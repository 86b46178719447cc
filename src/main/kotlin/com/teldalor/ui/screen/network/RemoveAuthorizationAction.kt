/*
 * Wraps removing the form state's authorization in a no-argument callback object.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.screen.network.form.StorageFormState

private class RemoveAuthorizationAction(
    private val state: StorageFormState
) : () -> Unit {
    override fun invoke() {
        state.removeAuthorization()
    }
}
