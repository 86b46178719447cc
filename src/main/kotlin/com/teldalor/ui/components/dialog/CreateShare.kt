/*
 * Creates a storage share for a file by passing its storage path and the share request to the
 * network.
 */
package com.teldalor.ui.components.dialog

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.service.network.StorageShareRequest

internal suspend fun createShare(
    network: Network,
    file: FileSimpleInfo,
    request: StorageShareRequest,
) {
    // The refresh is forced, and getOrThrow makes a failed call throw to the suspending caller.
    network.createStorageShare(file.storagePath, request, forceRefresh = true).getOrThrow()
}
