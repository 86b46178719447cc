/*
 * Keeps the latest status of each permission, keyed by id, in Compose-observable state. Refresh
 * calls run one at a time under a mutex, read statuses one by one and flag progress through
 * refreshing. onRequestResult writes a request result at once and bumps a per-id counter, so a
 * read already in flight for that id is discarded.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PermissionSettingsStatusState(
    private val readStatus: suspend (PlatformPermission) -> PermissionStatus,
) {
    private val statusMap = mutableStateMapOf<String, PermissionStatus>()
    /**
     * Per-id count of request results; refresh compares it before and after a read to detect a
     * newer result.
     */
    private val resultVersions = mutableMapOf<String, Int>()
    private val refreshMutex = Mutex()

    var refreshing by mutableStateOf(false)
        private set

    val statuses: Map<String, PermissionStatus>
        get() = statusMap

    suspend fun refresh(permissions: List<PlatformPermission>) = refreshMutex.withLock {
        refreshing = true
        try {
            permissions.forEach { permission ->
                val startedVersion = resultVersions[permission.id] ?: 0
                // A failed read becomes Unknown instead of aborting the remaining permissions,
                // while cancellation is still rethrown.
                val status = try {
                    readStatus(permission)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    PermissionStatus.Unknown
                }
                // A request result that arrived while reading takes precedence over the read status.
                if ((resultVersions[permission.id] ?: 0) == startedVersion) {
                    statusMap[permission.id] = status
                }
            }
        } finally {
            refreshing = false
        }
    }

    fun onRequestResult(id: String, status: PermissionStatus) {
        resultVersions[id] = (resultVersions[id] ?: 0) + 1
        statusMap[id] = status
    }
}
