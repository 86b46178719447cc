/*
 * Revokes a storage share through the network and throws if the call fails, passing no refresh
 * flag.
 */
package com.teldalor.ui.components.dialog

import com.teldalor.data.main.network.Network
import com.teldalor.service.network.StorageShare

internal suspend fun revokeShare(network: Network, share: StorageShare) {
    network.revokeStorageShare(share).getOrThrow()
}
