package com.teldalor.pro.domain.model

/**
 * A notification the account server keeps for the signed-in user.
 */
data class AccountNotification(val id: String)

/**
 * An action the account server offers on one of its notifications.
 */
class NotificationAction

/**
 * One release of the app in the account server's update feed.
 */
class AppUpdate

/**
 * Where the app update check stands.
 */
enum class AppUpdateStatus {
    Idle,
    SignedOut,
}

/**
 * The last result of the app update check.
 */
data class AppUpdateSnapshot(val status: AppUpdateStatus = AppUpdateStatus.Idle)
