/*
 * Builds a drawer click action that calls navigateToAccount with the captured main state.
 */
package com.teldalor.ui.components.drawer

import com.teldalor.ui.state.main.MainState

internal fun accountClick1(mainState: MainState): () -> Unit {
    return {
        navigateToAccount(mainState)
    }
}
