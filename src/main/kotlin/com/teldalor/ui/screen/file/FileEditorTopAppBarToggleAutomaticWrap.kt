/*
 * Function object that toggles automatic wrap on the presentation state.
 */
package com.teldalor.ui.screen.file

internal class FileEditorTopAppBarToggleAutomaticWrap(
    private val state: FileEditorPresentationState,
) : () -> Unit {
    override fun invoke() {
        state.toggleAutomaticWrap()
    }
}
