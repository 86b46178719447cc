package com.teldalor.notification

/**
 * What another device asks for; the name is stored in a notification's `request_kind` metadata.
 */
enum class RequestNotificationKind {
    Connect,
    Role,
    Share,
    RemoteOpen,
}
