package com.teldalor.service.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.CompletableFuture

/**
 * An SFTP server's host key that the known hosts do not hold: [changed] when they hold another
 * key of the same type for [host].
 */
data class SftpHostKeyRequest(
    val host: String,
    val keyType: String,
    val fingerprint: String,
    val changed: Boolean,
)

/**
 * Asks the user whether to trust an unknown or changed SFTP host key. The window's dialog host
 * attaches itself and shows [pending]; [ask] blocks the connecting thread until [answer]. With no
 * dialog host attached, or when it leaves, the key is refused.
 */
class SftpHostKeyTrust {
    private val _pending = MutableStateFlow<SftpHostKeyRequest?>(null)

    /** The request the dialog host shows, null when none waits. */
    val pending: StateFlow<SftpHostKeyRequest?> = _pending.asStateFlow()

    private val asking = Any()
    private var reply: CompletableFuture<Boolean>? = null
    private var dialogHostAttached = false

    /**
     * Shows [request] and waits for the user: true when the key is trusted. One request at a time.
     */
    fun ask(request: SftpHostKeyRequest): Boolean = synchronized(asking) {
        val answer = synchronized(this) {
            if (!dialogHostAttached) return false
            CompletableFuture<Boolean>().also {
                reply = it
                _pending.value = request
            }
        }
        answer.get()
    }

    /** The user's answer to the [pending] request. */
    fun answer(trusted: Boolean) = synchronized(this) {
        reply?.complete(trusted)
        reply = null
        _pending.value = null
    }

    fun attachDialogHost() = synchronized(this) { dialogHostAttached = true }

    fun detachDialogHost() = synchronized(this) {
        dialogHostAttached = false
        answer(false)
    }
}
