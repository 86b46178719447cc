/*
 * Defines the appearance settings screen. It reads the custom-colour flag, seed colour code and
 * language mode from the injected SettingsState and writes each change straight back through its
 * setters. The seed colour can be picked from preset circles or typed as a colour code. The text
 * field keeps its own text, so invalid input can be shown with an error without being saved. The
 * preset circles and language rows are built from seedPresets and AppLanguageMode.entries, and
 * title() gives each language its label.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.localization.AppLanguageMode
import com.teldalor.parseSeedColor
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.settings.SettingsState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * A preset's code is what gets saved when its circle is clicked, and it is compared with the
 * stored code to mark the selection.
 */
internal val seedPresets = listOf(
    SeedPreset(AppStrings.seed_preset_purple, "#6750A4"),
    SeedPreset(AppStrings.seed_preset_blue, "#0061A4"),
    SeedPreset(AppStrings.seed_preset_green, "#386A20"),
    SeedPreset(AppStrings.seed_preset_orange, "#8B5000"),
    SeedPreset(AppStrings.seed_preset_red, "#B3261E"),
    SeedPreset(AppStrings.seed_preset_teal, "#006A6A"),
)

/**
 * Exhaustive when over the enum, so adding a language mode fails to compile until it gets a title
 * here.
 */
internal fun AppLanguageMode.title(): String = when (this) {
    AppLanguageMode.System -> AppStrings.settings_language_system
    AppLanguageMode.English -> AppStrings.settings_language_english
    AppLanguageMode.SimplifiedChinese -> AppStrings.settings_language_simplified_chinese
}

/**
 * Theme seed colour (presets or a colour code), custom colour on or off, and the app language.
 */
class AppearanceSettingsScreen : AppScreenRoute {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val settingsState = koinInject<SettingsState>()
        // Kept as a State rather than delegated, because the State object itself is handed to
        // syncDynamicColorForNonAndroid.
        val dynamicColorEnabled = settingsState.dynamicColorEnabled.collectAsState()
        val customColorEnabled by settingsState.customColorEnabled.collectAsState()
        val seedColorHex by settingsState.seedColorHex.collectAsState()
        val languageMode by settingsState.appLanguageMode.collectAsState()
        // Keyed on the stored colour code, so the field text is replaced whenever the stored value
        // changes. This happens after a preset click, and also after a typed code is saved in its
        // normalised form.
        var hexInput by remember(seedColorHex) { mutableStateOf(seedColorHex) }

        // Dynamic colour exists only on Android.
        LaunchedEffect(dynamicColorEnabled.value) {
            // The effect reruns each time the stored dynamic-colour value changes, passing false
            // together with the flag's State.
            syncDynamicColorForNonAndroid(false, settingsState, dynamicColorEnabled)
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.settings_appearance_title) },
                    navigationIcon = { IconButton(onClick = { navigator.pop() }) { SettingsBackIcon() } },
                )
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                ListItem(
                    headlineContent = { Text(AppStrings.settings_appearance_custom_color) },
                    supportingContent = { Text(AppStrings.settings_appearance_custom_color_description) },
                    trailingContent = {
                        Switch(
                            checked = customColorEnabled,
                            onCheckedChange = settingsState::setCustomColorEnabled,
                            modifier = Modifier.testTag("custom-color-switch"),
                        )
                    },
                )
                // The presets and the colour code field are composed only while custom colour is
                // on.
                if (customColorEnabled) {
                    Text(
                        AppStrings.settings_appearance_seed_presets,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    FlowRow(Modifier.padding(horizontal = 16.dp)) {
                        seedPresets.forEach { preset ->
                            val color = parseSeedColor(preset.hex) ?: return@forEach
                            // Compared ignoring case, so a stored code that differs only in letter
                            // case still marks the preset. A selected circle gets a 3.dp border;
                            // the others get 0.dp.
                            val selected = preset.hex.equals(seedColorHex, ignoreCase = true)
                            Box(
                                Modifier
                                    .padding(4.dp)
                                    .size(40.dp)
                                    .background(color, CircleShape)
                                    .border(
                                        width = if (selected) 3.dp else 0.dp,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        shape = CircleShape,
                                    )
                                    .testTag("seed-${preset.hex}")
                                    .clickable { settingsState.setSeedColorHex(preset.hex) },
                            )
                        }
                    }
                    // Every keystroke updates the field text. The error state follows whether
                    // parseSeedColor rejects the current text.
                    OutlinedTextField(
                        value = hexInput,
                        onValueChange = { value ->
                            hexInput = value
                            if (parseSeedColor(value) != null) {
                                // Only text that parseSeedColor accepts is saved, normalised to
                                // one leading # and upper case. For example, " abc123" becomes
                                // "#ABC123" if accepted. Rejected text stays only in the field.
                                settingsState.setSeedColorHex("#" + value.trim().removePrefix("#").uppercase())
                            }
                        },
                        label = { Text(AppStrings.settings_appearance_seed_custom_hex) },
                        isError = parseSeedColor(hexInput) == null,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    )
                }
                Text(
                    AppStrings.settings_appearance_language,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // The radio button has no click handler of its own, so the row's selectable
                // handles taps and the button only shows the state.
                AppLanguageMode.entries.forEach { mode ->
                    ListItem(
                        headlineContent = { Text(mode.title()) },
                        leadingContent = { RadioButton(selected = mode == languageMode, onClick = null) },
                        modifier = Modifier
                            .testTag("language-${mode.name}")
                            .selectable(selected = mode == languageMode) { settingsState.setAppLanguageMode(mode) },
                    )
                }
            }
        }
    }
}
