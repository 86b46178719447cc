/*
 * Refreshes the account notification runtime with force set to true.
 */
package com.teldalor.ui.screen.main

import com.teldalor.pro.di.UserNotificationRuntime

private suspend fun refreshAccount(accountRuntime: UserNotificationRuntime) {
    accountRuntime.refresh(force = true)
}
