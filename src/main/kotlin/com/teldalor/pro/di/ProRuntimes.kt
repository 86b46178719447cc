package com.teldalor.pro.di

import com.teldalor.pro.server.AccountServer
import com.teldalor.proSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the account server trusts this device. Signed out, there is nothing to refresh.
 */
class AccountDeviceTrustRuntime {
    private val _trusted = MutableStateFlow(false)
    val trusted: StateFlow<Boolean> = _trusted.asStateFlow()
    private var refreshedOnce = false

    suspend fun refreshIfNeeded(force: Boolean) {
        if (refreshedOnce && !force) return
        refreshedOnce = true
        _trusted.value = proSession?.let { AccountServer.session(it.token) } != null
    }

    fun stop() {
        _trusted.value = false
    }
}

/**
 * The announcements of the account server, loaded while signed in.
 */
class AnnouncementRuntime {
    private val _announcements = MutableStateFlow<List<String>>(emptyList())
    val announcements: StateFlow<List<String>> = _announcements.asStateFlow()

    suspend fun refresh(force: Boolean = false, showSkeleton: Boolean = false) {
        if (!force && _announcements.value.isNotEmpty()) return
        _announcements.value = proSession?.let(AccountServer::announcements).orEmpty()
    }

    fun cancel() {}
}

/**
 * The account's notifications; idle while signed out.
 */
class UserNotificationRuntime {
    fun stop() {}
}

/**
 * The app update feed of the account server; idle while signed out.
 */
class AppUpdateRuntime {
    fun cancel() {}
}
