/*
 * Refreshes the account notification runtime with skeleton placeholders shown.
 */
package com.teldalor.ui.screen.main

import com.teldalor.pro.di.UserNotificationRuntime

internal suspend fun refreshAccount(accountRuntime: UserNotificationRuntime) {
    accountRuntime.refresh(showSkeleton = true)
}
