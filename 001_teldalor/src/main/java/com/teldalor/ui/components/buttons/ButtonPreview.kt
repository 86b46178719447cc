/*
 * Lays out this package's button composables in one column inside MaterialExpressiveTheme, and the
 * IDE preview draws it twice: once 360dp wide and once in a 640 by 240dp window. Every click
 * handler is an empty lambda.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(widthDp = 360, showBackground = true, name = "Expressive actions")
@Preview(widthDp = 640, heightDp = 240, showBackground = true, name = "Expressive actions - short window")
@Composable
private fun SortButtonPreview() {
    MaterialExpressiveTheme {
        Column {
            SortButton({})
            BackButton({})
            FilterButton({})
            OptionsButton({})
            IconButton(
                Icons.Rounded.Star,
                "",
                "",
                {},
            )
            // Same call as the one above plus accentCoercion set to Expressive, so the default and
            // Expressive accents appear side by side.
            IconButton(
                Icons.Rounded.Star,
                "",
                "",
                {},
                accentCoercion = IconAccentCoercion.Expressive,
            )
            ExtendedIconButton(
                "Text",
                Icons.Rounded.Star,
                {},
            )
        }
    }
}
