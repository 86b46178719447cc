/*
 * Wraps opening authorization on the form state in a no-argument callback object.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.screen.network.form.StorageFormState

private class OpenAuthorizationAction(
    private val state: StorageFormState
) : () -> Unit {
    override fun invoke() {
        state.openAuthorization()
    }
}
