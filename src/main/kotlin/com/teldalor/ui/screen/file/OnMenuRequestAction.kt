/*
 * Marks this item as the menu target by storing its operation key in the shared state.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

internal class OnMenuRequestAction(
    private val itemOperationKey: String,
    private val menuTargetKeyDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuTargetKeyDelegate.value = itemOperationKey
    }
}
