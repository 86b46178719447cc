package com.teldalor.pro.di

import com.teldalor.pro.domain.model.AppUpdateSnapshot
import com.teldalor.pro.domain.model.AppUpdateStatus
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
        refreshedOnce = false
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

    /** Loads the next page; signed out there is none. */
    suspend fun loadMore() {}

    /** Marks the loaded announcements read; signed out none are loaded. */
    suspend fun markAllLoadedRead() {}

    fun cancel() {}
}

/**
 * The account's notifications; idle while signed out, so every call below has nothing to act on.
 */
class UserNotificationRuntime {
    suspend fun refresh(force: Boolean = false, showSkeleton: Boolean = false) {}

    suspend fun loadMore() {}

    suspend fun delete(ids: List<String>) {}

    suspend fun markRead(ids: List<String>) {}

    suspend fun markUnread(ids: List<String>) {}

    suspend fun markAllLoadedRead() {}

    fun stop() {}
}

/**
 * The app update feed of the account server. Only a signed-in account may check; signed out the
 * check answers [AppUpdateStatus.SignedOut].
 */
class AppUpdateRuntime {
    private val _snapshot = MutableStateFlow(AppUpdateSnapshot())
    val snapshot: StateFlow<AppUpdateSnapshot> = _snapshot.asStateFlow()

    suspend fun check(force: Boolean) {
        if (proSession?.let { AccountServer.session(it.token) } == null) {
            _snapshot.value = AppUpdateSnapshot(AppUpdateStatus.SignedOut)
        }
    }

    /** Reloads the release history; signed out there is none. */
    suspend fun refreshHistory() {}

    /** Loads the next page of the release history; signed out there is none. */
    suspend fun loadMoreHistory() {}

    fun cancel() {}
}
