/*
 * File-private extension that hands the enabled flag to setCustomColorEnabled on SettingsState.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.ui.state.settings.SettingsState

private fun SettingsState.setCustomColorEnabled(enabled: Boolean) = setCustomColorEnabled(enabled)
