/*
 * Shows FileEditorPageTurnIndicatorContent inside MaterialTheme as a 360 by 160 dp design-time
 * preview, with no app state supplied.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(name = "File editor page turn indicator", widthDp = 360, heightDp = 160)
@Composable
private fun FileEditorPageTurnIndicatorPreview() {
    MaterialTheme {
        FileEditorPageTurnIndicatorContent()
    }
}
