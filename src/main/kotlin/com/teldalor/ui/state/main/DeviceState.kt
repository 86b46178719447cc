package com.teldalor.ui.state.main

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.service.data.SocketDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Other TeldaLor instances this one knows. The devices area fills the list; the share screen reads
 * it and asks for the add-device dialog.
 */
class DeviceState {
    val socketDevices: SnapshotStateList<SocketDevice> = mutableStateListOf()

    private val _deviceAdd = MutableStateFlow(false)

    /** Whether the add-device dialog is asked for. */
    val deviceAdd: StateFlow<Boolean> = _deviceAdd.asStateFlow()

    fun updateDeviceAdd(show: Boolean) {
        _deviceAdd.value = show
    }
}
