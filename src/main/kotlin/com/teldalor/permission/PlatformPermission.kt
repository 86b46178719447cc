package com.teldalor.permission

/**
 * What the permission row's main button does.
 */
enum class PermissionAction {
    None,
    Request,
    RequestOnce,
    OpenSettings,
    ShowInstructions,
}

enum class PermissionStatus {
    Granted,
    Denied,
    Unsupported,
    NotDetermined,
    Unknown,
}

/**
 * One operating-system permission the app may need.
 */
data class PlatformPermission(
    val id: String,
    val groupId: String = "",
    val title: String,
    val description: String,
    val action: PermissionAction,
    val settingsInstructions: String? = null,
)
