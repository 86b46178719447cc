/*
 * Groups the four runtime objects that are loaded and passed to the pro runtime; stopProRuntime
 * later cancels or stops each one.
 */
package com.teldalor

import com.teldalor.pro.di.AccountDeviceTrustRuntime
import com.teldalor.pro.di.AnnouncementRuntime
import com.teldalor.pro.di.AppUpdateRuntime
import com.teldalor.pro.di.UserNotificationRuntime

data class ProRuntimeDependencies(
    val accountDeviceTrustRuntime: AccountDeviceTrustRuntime,
    val userNotificationRuntime: UserNotificationRuntime,
    val announcementRuntime: AnnouncementRuntime,
    val appUpdateRuntime: AppUpdateRuntime,
)
