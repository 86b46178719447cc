/*
 * Function object that dismisses the given state's already-running dialog when invoked.
 */
package com.teldalor.ui.components.drawer

internal class DismissAlreadyRunningDialogAction(
    private val receiver: ClipboardOpenState,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissAlreadyRunningDialog()
    }
}
