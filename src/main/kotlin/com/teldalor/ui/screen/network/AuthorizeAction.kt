/*
 * Turns form authorization into a Boolean callback that passes the authorized flag through
 * unchanged.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.screen.network.form.StorageFormState

private class AuthorizeAction(
    private val state: StorageFormState
) : (Boolean) -> Unit {
    override fun invoke(authorized: Boolean) {
        state.authorize(authorized)
    }
}
