/*
 * Renders FileFilterButtons inside the Material expressive theme at six preview widths, using a
 * hand-built state object and no-op callbacks so the layout can be checked without real data. The
 * state nests one group state with a single image chip, followed by a sort order and further plain
 * values.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.teldalor.data.file.FileFilterSort
import com.teldalor.data.file.FileFilterType
import com.teldalor.ui.screen.file.FileFilterButtonsUiState
import com.teldalor.ui.screen.file.FileFilterButtons

import strings.AppStrings

/**
 * Each annotation produces its own preview; all share a 100dp height, so only the width changes
 * between them.
 */
@Preview(name = "File actions - Compact", widthDp = 360, heightDp = 100, showBackground = true)
@Preview(name = "File actions - Medium", widthDp = 720, heightDp = 100, showBackground = true)
@Preview(name = "File actions - Expanded", widthDp = 1024, heightDp = 100, showBackground = true)
@Preview(name = "File actions - Large", widthDp = 1366, heightDp = 100, showBackground = true)
@Preview(name = "File actions - Extra-large", widthDp = 1600, heightDp = 100, showBackground = true)
@Preview(name = "File actions - Short landscape", widthDp = 640, heightDp = 100, showBackground = true)
@Composable
private fun FileFilterButtonGroupPreview() {
    // Arguments are positional, so reordering either constructor's parameters could shift
    // same-typed values without a compile error.
    val uiState = FileFilterButtonsUiState(
        FileFilterButtonGroupUiState(
            12,
            true,
            8,
            false,
            2,
            true,
            true,
            listOf(
                FileFilterChipUiState(
                    type = FileFilterType.Image,
                    label = AppStrings.ui_pictures,
                    count = 5,
                    selected = false,
                ),
            ),
        ),
        FileFilterSort.SizeDesc,
        true,
        "photo",
        true,
        emptyList(),
    )

    MaterialExpressiveTheme {
        Surface {
            // Every callback is an empty lambda, so clicks in the preview change nothing; the
            // first one takes two parameters.
            FileFilterButtons(
                uiState,
                { _, _ -> },
                {},
                {},
                {},
                {},
            )
        }
    }
}
