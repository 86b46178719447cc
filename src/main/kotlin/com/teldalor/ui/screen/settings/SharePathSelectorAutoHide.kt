/*
 * Closes the share path selector when paths should not be shown; otherwise its visibility stays
 * unchanged.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.runtime.MutableState

fun hideSharePathSelectorWithoutPaths(
    shouldShowSharePaths: Boolean,
    showSharePathSelector: MutableState<Boolean>
) {
    if (!shouldShowSharePaths) {
        showSharePathSelector.value = false
    }
}
