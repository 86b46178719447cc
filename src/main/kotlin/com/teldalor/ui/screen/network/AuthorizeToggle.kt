/*
 * Adapts StorageFormState.authorize into a (Boolean) -> Unit callback, passing the toggle value
 * straight through.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.screen.network.form.StorageFormState

private class AuthorizeToggle(
    private val formState: StorageFormState,
) : (Boolean) -> Unit {
    override fun invoke(authorized: Boolean) {
        formState.authorize(authorized)
    }
}
