/*
 * Previews the error-styled StatusWidget content inside MaterialExpressiveTheme, so that its
 * colour scheme supplies the container colours.
 */
package com.teldalor.ui.components.status

import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun StatusWidgetPreview() {
  MaterialExpressiveTheme(content = ComposableSingletonsStatusWidgetPreview.previewContent)
}
