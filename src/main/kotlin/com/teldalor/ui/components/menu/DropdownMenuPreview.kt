/*
 * Previews the filled and outlined editable exposed dropdown menus with the same three options.
 * Each preview keeps the chosen value in remembered state and writes every onValueChange result
 * back into it, so a selection made in interactive preview mode shows up as the new value.
 */
package com.teldalor.ui.components.menu

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import com.teldalor.ui.components.model.StringListUiState
import strings.AppStrings

@Preview
@Composable
private fun EditableExposedDropdownMenuPreview() {
    // Remember keeps the selection across recompositions; a plain mutableStateOf would reset it to
    // the first option every time the preview recomposes.
    var value by remember {
        mutableStateOf(AppStrings.ui_option_1)
    }

    // Passing the modifier by position ties the call to the parameter order of
    // EditableExposedDropdownMenu.
    EditableExposedDropdownMenu(
        ui = StringListUiState(
            listOf(AppStrings.ui_option_1, AppStrings.ui_option_2, AppStrings.ui_option_3)
        ),
        value = value,
        onValueChange = { item -> value = item },
        Modifier,
        label = { Text("Label") },
    )
}

@Preview
@Composable
private fun EditableExposedOutlinedDropdownMenuPreview() {
    var value by remember {
        mutableStateOf(AppStrings.ui_option_1)
    }

    // Same options, state and label as the filled preview, so only the outlined styling differs.
    EditableExposedOutlinedDropdownMenu(
        ui = StringListUiState(
            listOf(AppStrings.ui_option_1, AppStrings.ui_option_2, AppStrings.ui_option_3)
        ),
        value = value,
        onValueChange = { item -> value = item },
        Modifier,
        label = { Text("Label") },
    )
}
