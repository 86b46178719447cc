/*
 * Shows a static sample of the waiting-for-authorization message in the design-time preview; it
 * takes no state or callbacks.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import strings.AppStrings

/**
 * Each annotation renders the same content on a canvas of one width and height. The content keeps
 * its fixed size, so only the space around it changes between previews.
 */
@Preview(name = "Compact 360", widthDp = 360, heightDp = 720)
@Preview(name = "Medium 600", widthDp = 600, heightDp = 800)
@Preview(name = "Expanded 900", widthDp = 900, heightDp = 700)
@Preview(name = "Large 1300", widthDp = 1300, heightDp = 800)
@Preview(name = "Extra large 1600", widthDp = 1600, heightDp = 900)
@Preview(name = "Short 900", widthDp = 900, heightDp = 360)
@Composable
private fun NetworkStorageAuthorizationPreview() {
    MaterialTheme {
        // A fixed 360 by 56 dp box on the surface colour holds the text at the start edge, centred
        // vertically.
        Box(
            modifier = Modifier
                .size(width = 360.dp, height = 56.dp)
                .background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.CenterStart
        ) {
            // The text uses the medium body style in the onSurfaceVariant colour.
            Text(
                text = AppStrings.ui_waiting_authorization,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
