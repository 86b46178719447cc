/*
 * Combines a text field with a dropdown of the strings in a StringListUiState. Two public variants
 * differ only in whether the field is outlined, and both delegate to one private composable. It
 * keeps the open state itself and forwards both typing and item picks through the same
 * onValueChange, so the caller owns the value.
 */
package com.teldalor.ui.components.menu

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.model.StringListUiState

/**
 * A text field that can be typed into (unless [readOnly]) and also offers the items of [ui] in a
 * dropdown; picking an item sets the value.
 */
@Composable
fun EditableExposedDropdownMenu(
    ui: StringListUiState,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
) = ExposedDropdown(ui, value, onValueChange, modifier, readOnly, enabled, label, outlined = false)

/**
 * The same as EditableExposedDropdownMenu but with an outlined field.
 */
@Composable
fun EditableExposedOutlinedDropdownMenu(
    ui: StringListUiState,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
) = ExposedDropdown(ui, value, onValueChange, modifier, readOnly, enabled, label, outlined = true)

/**
 * The shared body of both variants; outlined picks which field is drawn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdown(
    ui: StringListUiState,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    readOnly: Boolean,
    enabled: Boolean,
    label: (@Composable () -> Unit)?,
    outlined: Boolean,
) {
    // The only state held here; it is kept across recompositions but not across removal from
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Gated by enabled, so a disabled field never shows its menu even if expanded was left true.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        // A read-only field anchors as not editable, so tapping it opens the menu instead of
        // waiting for typing; an editable one accepts text.
        val anchor = Modifier.menuAnchor(
            if (readOnly) ExposedDropdownMenuAnchorType.PrimaryNotEditable else ExposedDropdownMenuAnchorType.PrimaryEditable,
            enabled,
        )
        // The arrow follows expanded alone, without the enabled gate.
        val trailing: @Composable () -> Unit = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }
        if (outlined) {
            OutlinedTextField(value, onValueChange, anchor, enabled = enabled, readOnly = readOnly, label = label, trailingIcon = trailing, singleLine = true)
        } else {
            TextField(value, onValueChange, anchor, enabled = enabled, readOnly = readOnly, label = label, trailingIcon = trailing, singleLine = true)
        }
        // exposedDropdownSize matches the menu's width to the field. With an empty items list the
        // menu opens with no entries.
        DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }, modifier = Modifier.exposedDropdownSize()) {
            // A pick sends the item through the same callback as typing, then closes the menu.
            ui.items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item) },
                    onClick = {
                        onValueChange(item)
                        expanded = false
                    },
                )
            }
        }
    }
}
