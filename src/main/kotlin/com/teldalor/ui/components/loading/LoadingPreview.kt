/*
 * Shows LoadingBase in two design-time previews of the same 360 by 240 dp size with a background,
 * one under the default expressive theme and one under a dark color scheme, so the two differ only
 * in colors.
 */
package com.teldalor.ui.components.loading

import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * The opt-in is needed because MaterialExpressiveTheme is experimental expressive API.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Preview(
    name = "Expressive loading",
    widthDp = 360,
    heightDp = 240,
    showBackground = true
)
@Composable
private fun LoadingBasePreview() {
    MaterialExpressiveTheme {
        // Surface fills with the theme's surface color and sets the content color, so LoadingBase
        // draws against themed colors.
        Surface {
            LoadingBase()
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Preview(
    name = "Expressive loading - dark",
    widthDp = 360,
    heightDp = 240,
    showBackground = true
)
@Composable
private fun LoadingBaseDarkPreview() {
    // Only the color scheme is swapped here, so any visual difference from the light preview comes
    // from the dark colors.
    MaterialExpressiveTheme(colorScheme = darkColorScheme()) {
        Surface {
            LoadingBase()
        }
    }
}
