/*
 * Asks the update runtime to run a check, passing false.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.pro.di.AppUpdateRuntime

internal suspend fun checkForUpdate(
    appUpdateRuntime: AppUpdateRuntime,
) {
    appUpdateRuntime.check(false)
}
