package com.teldalor.ui.components.dialog

import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network

/**
 * Same as loadDetailsDefault: the dialog keeps no cache, so every load asks the storage afresh.
 */
private suspend fun loadDetailsForced(
    network: Network,
    file: FileSimpleInfo,
    mode: StorageDetailsMode,
    state: MutableState<StorageDetailsDialogUiState>,
) {
    loadStorageDetails(network, file, mode, state)
}
