/*
 * Provides a semantics block that sets nothing, so a node's semantics stay empty.
 */
package com.teldalor.ui.screen.main

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object EmptySemanticsBlock : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
    }
}
