/*
 * Provides a semantics block that sets a node's content description to the fixed string given at
 * construction.
 */
package com.teldalor.ui.screen.main

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class AccessibilityDescriptionSemantics(
    private val accessibilityDescription: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription =
            accessibilityDescription
    }
}
