/*
 * Restores one storage version through the network with a forced refresh, throwing if the call
 * fails.
 */
package com.teldalor.ui.components.dialog

import com.teldalor.data.main.network.Network
import com.teldalor.service.network.StorageVersion

internal suspend fun restoreVersion(
    network: Network,
    version: StorageVersion,
) {
    network.restoreStorageVersion(version, forceRefresh = true).getOrThrow()
}
