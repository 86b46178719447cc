package com.teldalor.ui.screen.settings

import androidx.compose.runtime.State
import com.teldalor.ui.state.settings.SettingsState

/**
 * Dynamic color is only available on Android, so it is switched off when it is enabled on any other platform.
 */
suspend fun syncDynamicColorForNonAndroid(
    isAndroid: Boolean,
    settingsState: SettingsState,
    dynamicColorEnabled: State<Boolean>,
) {
    // Only writes when the flag is currently on, so non-Android platforms with it already off do
    // nothing.
    if (!isAndroid && dynamicColorEnabled.value) {
        settingsState.setDynamicColorEnabled(false, false)
    }
}
