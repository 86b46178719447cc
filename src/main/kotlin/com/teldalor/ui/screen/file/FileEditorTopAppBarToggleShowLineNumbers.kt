/*
 * Function object that toggles line-number display on the presentation state.
 */
package com.teldalor.ui.screen.file

internal class FileEditorTopAppBarToggleShowLineNumbers(
    private val state: FileEditorPresentationState,
) : () -> Unit {
    override fun invoke() {
        state.toggleShowLineNumbers()
    }
}
