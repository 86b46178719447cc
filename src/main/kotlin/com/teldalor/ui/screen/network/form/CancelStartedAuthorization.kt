/*
 * Asks the storage platform to cancel an authorization that was already started.
 */
package com.teldalor.ui.screen.network.form

import com.teldalor.service.network.StorageAccountPlatform
import com.teldalor.service.network.StorageAuthorizationStart
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun cancelStartedAuthorization(started: StorageAuthorizationStart): Result<Unit>? {
    // Waits at most 3.5 seconds: null means the wait timed out, and a failed Result means the
    // cancel call threw.
    return withTimeoutOrNull(3_500) {
        runCatching { StorageAccountPlatform.cancel(started.handle) }
    }
}
