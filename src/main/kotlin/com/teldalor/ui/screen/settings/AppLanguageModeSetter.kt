/*
 * File-private extension that passes a language mode to setAppLanguageMode on SettingsState.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.localization.AppLanguageMode
import com.teldalor.ui.state.settings.SettingsState

private fun SettingsState.setAppLanguageMode(mode: AppLanguageMode) = setAppLanguageMode(mode)
