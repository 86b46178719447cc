package com.teldalor.ui.components.dialog

import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network

// Loads the storage details, leaving the refresh flag at its default.
private suspend fun loadDetailsDefault(
    network: Network,
    file: FileSimpleInfo,
    mode: StorageDetailsMode,
    state: MutableState<StorageDetailsDialogUiState>,
) {
    // A fresh load from the first page.
    loadStorageDetails(network, file, mode, state)
}
