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
 * attaches itself and shows [pending]; [ask] blocks the connecting thread until [answer]. Checks of
 * the same host and key that wait share the one answer; other keys are asked one after another.
 * With no dialog host attached, or when it leaves, the key is refused.
 */
class SftpHostKeyTrust {
    private val _pending = MutableStateFlow<SftpHostKeyRequest?>(null)

    /** The request the dialog host shows, null when none waits. */
    val pending: StateFlow<SftpHostKeyRequest?> = _pending.asStateFlow()

    private val waiting = LinkedHashMap<SftpHostKeyRequest, CompletableFuture<Boolean>>()
    private var dialogHostAttached = false

    /**
     * Shows [request] (or waits for the answer to the same request already asked): true when the key is trusted.
     */
    fun ask(request: SftpHostKeyRequest): Boolean {
        val answer = synchronized(this) {
            if (!dialogHostAttached) return false
            waiting.getOrPut(request) { CompletableFuture() }.also { if (_pending.value == null) _pending.value = request }
        }
        return answer.get()
    }

    /** The user's answer to the [pending] request; the next waiting one is shown. */
    fun answer(trusted: Boolean) = synchronized(this) {
        _pending.value?.let { waiting.remove(it)?.complete(trusted) }
        _pending.value = waiting.keys.firstOrNull()
    }

    fun attachDialogHost() = synchronized(this) { dialogHostAttached = true }

    fun detachDialogHost() = synchronized(this) {
        dialogHostAttached = false
        waiting.values.forEach { it.complete(false) }
        waiting.clear()
        _pending.value = null
    }
}
