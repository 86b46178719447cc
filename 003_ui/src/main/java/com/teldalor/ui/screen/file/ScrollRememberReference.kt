/*
 * Adapts a destination state into a two-Int function value that passes both numbers to
 * rememberScroll.
 */
package com.teldalor.ui.screen.file

import com.teldalor.ui.state.file.CopyDestinationState

private class ScrollRememberReference(
    private val state: CopyDestinationState
) : (Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int) =
        state.rememberScroll(first, second)
}
