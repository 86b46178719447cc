/*
 * Lays out a file picker dialog that fills the window. A column puts the title on top and
 * stretches the selector content over the height left free, so the bottom row of actions and the
 * confirm button stays in view.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A dialog filling the window for picking files: [title] at the top, the selector [content], and
 * the [actions] and [confirm] buttons at the bottom.
 */
@Composable
fun FullSizeFileSelectorDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    confirm: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // With the platform default width turned off, the surface below fills the whole window apart
    // from its 24 dp margin. Otherwise the dialog would keep the platform's narrower width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().padding(24.dp), shape = MaterialTheme.shapes.large) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                title()
                // The weight hands the content only the height left after the title and the button
                // row, so tall content cannot push the buttons off the dialog.
                Box(Modifier.weight(1f).fillMaxWidth()) { content() }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // This empty weighted box takes all the free width, which pushes the actions
                    // and the confirm button to the right edge.
                    Box(Modifier.weight(1f))
                    actions()
                    confirm()
                }
            }
        }
    }
}
