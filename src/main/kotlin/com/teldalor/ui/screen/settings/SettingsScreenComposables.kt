/*
 * Supplies parameterless composables for a settings screen: the title text from AppStrings and two
 * Material icons, a back arrow and a right chevron. Both icons have null content descriptions, so
 * accessibility services treat them as decorative.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import strings.AppStrings

@Composable
internal fun SettingsTitleText() {
    Text(AppStrings.settings_title)
}

@Composable
internal fun SettingsBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

@Composable
internal fun ChevronRightIcon() {
    Icon(Icons.Filled.ChevronRight, contentDescription = null)
}
