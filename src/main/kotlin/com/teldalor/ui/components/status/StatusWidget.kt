/*
 * Draws a centred status block on a surface whose colours the caller sets: an optional visual, a
 * title, an optional message and an optional action button.
 */
package com.teldalor.ui.components.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shared sizes for status visuals. This widget does not apply visualSize itself; callers size
 * their own visual with it.
 */
object StatusWidgetDefaults {
    val visualSize = 48.dp
}

/**
 * A centred status message: a visual, a title, an optional message and an optional action.
 */
@Composable
fun StatusWidget(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    containerColor: Color = Color.Transparent,
    contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    visual: (@Composable () -> Unit)? = null,
) {
    Surface(modifier = modifier, color = containerColor, contentColor = contentColor) {
        // The Box centres the width-capped column when the surface is wider than it.
        Box(contentAlignment = Alignment.Center) {
            // Width is capped at 480 dp so text wraps on wide windows. The 12 dp spacing goes only
            // between elements that are shown; absent ones take no space.
            Column(
                modifier = Modifier.widthIn(max = 480.dp).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The visual and texts take contentColor from this local unless they set a colour
                // of their own.
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    visual?.invoke()
                    Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                    message?.let { Text(it, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center) }
                    // The button appears only when both a label and a callback are given; either
                    // one alone shows no button.
                    if (actionLabel != null && onAction != null) {
                        FilledTonalButton(onClick = onAction) { Text(actionLabel) }
                    }
                }
            }
        }
    }
}
