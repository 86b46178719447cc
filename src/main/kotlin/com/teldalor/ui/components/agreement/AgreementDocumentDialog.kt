/*
 * Presents a titled agreement text in a modal dialog whose only button is Close. That button, a
 * tap outside and back all call the same onDismiss, so the caller decides when the dialog goes
 * away.
 */
package com.teldalor.ui.components.agreement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import strings.AppStrings

/**
 * Shows one agreement document, paragraph by paragraph, in a scrolling dialog.
 */
@Composable
fun AgreementDocumentDialog(title: String, paragraphs: List<String>, onDismiss: () -> Unit) {
    // The body is capped at 420 dp and scrolls, so a long document keeps the close button on
    // screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each paragraph is its own Text, 12 dp apart; an empty list leaves the body
                // blank.
                paragraphs.forEach { Text(it) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_close) } },
    )
}
