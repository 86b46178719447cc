/*
 * Function object that toggles search on the presentation state.
 */
package com.teldalor.ui.screen.file

internal class FileEditorTopAppBarToggleSearch(
    private val state: FileEditorPresentationState,
) : () -> Unit {
    override fun invoke() {
        state.toggleSearch()
    }
}
