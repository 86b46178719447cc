/*
 * Delegates directly to pullProDeviceSettingsIfLoggedIn with the same settings store.
 */
package com.teldalor

import com.russhwolf.settings.Settings

internal suspend fun pullProDeviceSettings(settings: Settings) {
    pullProDeviceSettingsIfLoggedIn(settings)
}
