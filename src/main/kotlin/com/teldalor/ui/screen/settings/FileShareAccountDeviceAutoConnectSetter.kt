/*
 * Returns a bound reference to setFileShareAccountDeviceAutoConnectEnabled to use as a Boolean
 * callback.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.ui.state.settings.SettingsState

fun fileShareAccountDeviceAutoConnectSetter(
    settingsState: SettingsState
): (Boolean) -> Unit {
    return settingsState::setFileShareAccountDeviceAutoConnectEnabled
}
