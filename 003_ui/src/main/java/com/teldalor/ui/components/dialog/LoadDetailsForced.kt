package com.teldalor.ui.components.dialog

import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network

/**
 * Same as loadDetailsDefault, except load always receives forceRefresh = true.
 */
private suspend fun loadDetailsForced(
    network: Network,
    file: FileSimpleInfo,
    mode: StorageDetailsMode,
    state: MutableState<StorageDetailsDialogUiState>,
) {
    load(network, file, mode, state, forceRefresh = true)
}
