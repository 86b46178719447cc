/*
 * Shows a headline as text whose semantics are cleared and replaced with nothing, so accessibility
 * services skip it.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

@Composable
internal fun HeadlineText(headline: String) {
    Text(
        text = headline,
        modifier = Modifier.clearAndSetSemantics(
            EmptySemanticsBlock
        ),
    )
}
