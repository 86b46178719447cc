/*
 * Draws the filled folder icon with a null content description, so accessibility treats it as
 * decorative.
 */
package com.teldalor.ui.components.appbar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AppBarPathIcon() {
    Icon(Icons.Default.Folder, null)
}
