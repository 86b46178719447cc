/*
 * Adapts SettingsState's root-startup setter into a Boolean toggle callback through a bound
 * reference.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.ui.state.settings.SettingsState

internal inline fun rootStartupRequestToggle(
    settingsState: SettingsState,
): (Boolean) -> Unit = settingsState::setRootStartupRequestEnabled
