/*
 * Adapts StorageFormState.installSeafile into a no-argument callback; each invoke forwards once
 * and returns nothing.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.screen.network.form.StorageFormState

private class InstallSeafileAction(
    private val formState: StorageFormState,
) : () -> Unit {
    override fun invoke() {
        formState.installSeafile()
    }
}
