/*
 * Passes the detail pane visibility straight to the callback, without suspending.
 */
package com.teldalor.ui.screen.main

private suspend fun notifySplitPaneChanged(
    onSplitPaneChanged: (Boolean) -> Unit,
    showDetailPane: Boolean,
) = onSplitPaneChanged(showDetailPane)
