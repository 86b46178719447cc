package com.teldalor.ui.state.file

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.russhwolf.settings.Settings
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.data.main.device.Device
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.DeviceRequestLogUtils
import com.teldalor.utils.FileAccessPermission
import com.teldalor.utils.FileUtils
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * Where files that visitors and devices send to this machine are saved.
 */
data class FileShareSettings(val saveFileLocation: String)

/**
 * The share list and the link-share server with its visitors. A visitor registers as a waiting
 * device; the host allows it (with its own files, hide flag and upload permission), rejects it,
 * or revokes it later. The authorizations live only while the app runs.
 */
class FileShareState(private val settingsStore: Settings, settingsState: SettingsState, val historyStore: ShareHistoryStore) {
    /** The files the host shares, in the order they were added. */
    val files: SnapshotStateList<FileSimpleInfo> = mutableStateListOf()

    /** The files ticked in the share sheet. */
    val checkedFiles: SnapshotStateList<FileSimpleInfo> = mutableStateListOf()

    /** Files handed over from elsewhere (the item menu's Share, a drop) that the screen merges in. */
    var incomingFiles: List<FileSimpleInfo> by mutableStateOf(emptyList())
        private set

    val settings: FileShareSettings
        get() = FileShareSettings(
            settingsStore.getString(SAVE_FILE_LOCATION, File(PathUtils.getHomePath(), "Downloads").path)
        )

    private val _isHttpServerRunning = MutableStateFlow(false)
    val isHttpServerRunning: StateFlow<Boolean> = _isHttpServerRunning.asStateFlow()

    val httpServer = HttpShareFileServer(this, settingsState, historyStore)

    val pendingLinkShareDevices: SnapshotStateList<Device> = mutableStateListOf()
    val authorizedLinkShareDevices: SnapshotStateMap<Device, LinkShareAccess> = mutableStateMapOf()
    val rejectedLinkShareDevices: SnapshotStateList<Device> = mutableStateListOf()
    val pendingLinkShareUploadDevices: SnapshotStateList<Device> = mutableStateListOf()
    val rejectedLinkShareUploadDevices: SnapshotStateList<Device> = mutableStateListOf()

    /** The request log of each visitor, by device id. */
    val deviceRequestLog: SnapshotStateMap<String, DeviceRequestLogUtils> = mutableStateMapOf()

    private val _allowUpload = MutableStateFlow(false)

    /** The share sheet's default for "allow upload". */
    val allowUpload: StateFlow<Boolean> = _allowUpload.asStateFlow()

    /** Send status and message of each device the list was pushed to, by device id. */
    val sendFile: SnapshotStateMap<String, FileShareStatus> = mutableStateMapOf()
    val sendFileMessage: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** The hide flag and the files given to each device, by device id. */
    val shareToDevices: SnapshotStateMap<String, Pair<Boolean, List<FileSimpleInfo>>> = mutableStateMapOf()

    init {
        // The preset share paths fill the list at start.
        files.addAll(settingsState.easyFileShareSharePaths.value.mapNotNull {
            FileUtils.getFile(FileAccessPermission.Allowed, it).getOrNull()
        })
    }

    fun updateIncomingFiles(files: List<FileSimpleInfo>) {
        incomingFiles = files
    }

    fun clearIncomingFiles() {
        incomingFiles = emptyList()
    }

    fun updateAllowUpload(allow: Boolean) {
        _allowUpload.value = allow
    }

    fun getAuthorizedLinkShareDevice(id: String): LinkShareAccess? =
        authorizedLinkShareDevices.entries.firstOrNull { it.key.id == id }?.value

    /**
     * Registers a visitor as waiting for the host's answer, unless it is known already.
     */
    fun addPendingLinkShareDevice(device: Device) {
        val known = pendingLinkShareDevices.any { it.id == device.id } ||
            authorizedLinkShareDevices.keys.any { it.id == device.id } ||
            rejectedLinkShareDevices.any { it.id == device.id }
        if (!known) pendingLinkShareDevices.add(device)
    }

    /**
     * Allows a waiting visitor with the current share list and the sheet's defaults.
     */
    fun approveLinkShareDevice(id: String) {
        val device = pendingLinkShareDevices.firstOrNull { it.id == id } ?: return
        removePendingLinkShareDevice(id)
        authorizeLinkShareDevice(device, false, allowUpload.value, files.toList(), notifyDevice = true)
    }

    fun rejectLinkShareDevice(id: String) {
        val device = pendingLinkShareDevices.firstOrNull { it.id == id } ?: return
        removePendingLinkShareDevice(id)
        if (rejectedLinkShareDevices.none { it.id == id }) rejectedLinkShareDevices.add(device)
    }

    fun removePendingLinkShareDevice(id: String) {
        pendingLinkShareDevices.removeAll { it.id == id }
    }

    fun removeRejectedLinkShareDevice(id: String) {
        rejectedLinkShareDevices.removeAll { it.id == id }
    }

    /**
     * Gives [device] the [files], with the hide flag and upload permission; replaces what it had.
     * [notifyDevice] is part of the device-to-device flow; a link visitor sees the change on its
     * next request either way.
     */
    @Suppress("UNUSED_PARAMETER")
    fun authorizeLinkShareDevice(
        device: Device,
        hideFile: Boolean,
        allowUpload: Boolean,
        files: List<FileSimpleInfo>,
        notifyDevice: Boolean,
    ) {
        authorizedLinkShareDevices.keys.filter { it.id == device.id }.forEach { authorizedLinkShareDevices.remove(it) }
        authorizedLinkShareDevices[device] = LinkShareAccess(hideFile, allowUpload, files)
        if (allowUpload) pendingLinkShareUploadDevices.removeAll { it.id == device.id }
    }

    /**
     * Revokes an allowed visitor: it lands among the rejected. False when it was not allowed.
     */
    fun rejectAuthorizedLinkShareDevice(device: Device): Boolean {
        val keys = authorizedLinkShareDevices.keys.filter { it.id == device.id }
        if (keys.isEmpty()) return false
        keys.forEach { authorizedLinkShareDevices.remove(it) }
        pendingLinkShareUploadDevices.removeAll { it.id == device.id }
        if (rejectedLinkShareDevices.none { it.id == device.id }) rejectedLinkShareDevices.add(device)
        return true
    }

    /**
     * An allowed visitor asks to upload; it waits for the host's answer.
     */
    fun requestLinkShareUpload(id: String) {
        val device = authorizedLinkShareDevices.keys.firstOrNull { it.id == id } ?: return
        if (pendingLinkShareUploadDevices.none { it.id == id }) pendingLinkShareUploadDevices.add(device)
        rejectedLinkShareUploadDevices.removeAll { it.id == id }
    }

    fun approveLinkShareUploadDevice(id: String) {
        val device = authorizedLinkShareDevices.keys.firstOrNull { it.id == id } ?: return
        authorizedLinkShareDevices[device] = authorizedLinkShareDevices.getValue(device).copy(allowUpload = true)
        pendingLinkShareUploadDevices.removeAll { it.id == id }
        rejectedLinkShareUploadDevices.removeAll { it.id == id }
    }

    fun rejectLinkShareUploadDevice(id: String) {
        val device = pendingLinkShareUploadDevices.firstOrNull { it.id == id }
            ?: authorizedLinkShareDevices.keys.firstOrNull { it.id == id } ?: return
        pendingLinkShareUploadDevices.removeAll { it.id == id }
        authorizedLinkShareDevices.keys.firstOrNull { it.id == id }?.let {
            authorizedLinkShareDevices[it] = authorizedLinkShareDevices.getValue(it).copy(allowUpload = false)
        }
        if (rejectedLinkShareUploadDevices.none { it.id == id }) rejectedLinkShareUploadDevices.add(device)
    }

    /**
     * Forgets every visitor and what it was allowed; called when the server stops.
     */
    fun clearLinkShareRuntimeAuthorizations() {
        pendingLinkShareDevices.clear()
        authorizedLinkShareDevices.clear()
        rejectedLinkShareDevices.clear()
        pendingLinkShareUploadDevices.clear()
        rejectedLinkShareUploadDevices.clear()
    }

    /**
     * Gives every allowed visitor the new share list.
     */
    fun syncAuthorizedLinkShareFiles(files: List<FileSimpleInfo>) {
        authorizedLinkShareDevices.keys.toList().forEach {
            authorizedLinkShareDevices[it] = authorizedLinkShareDevices.getValue(it).copy(files = files)
        }
    }

    /**
     * Gives every device the list was pushed to the new share list, keeping its hide flag.
     */
    fun syncShareToDeviceFiles(files: List<FileSimpleInfo>) {
        shareToDevices.keys.toList().forEach { id ->
            shareToDevices[id] = shareToDevices.getValue(id).first to files
        }
    }

    /**
     * Whether every one of [files] still exists on the local disk.
     */
    suspend fun fileSimpleInfosExist(files: List<FileSimpleInfo>): Boolean =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { files.all { File(it.path).exists() } }

    internal fun setHttpServerRunning(running: Boolean) {
        _isHttpServerRunning.value = running
    }

    companion object {
        const val SAVE_FILE_LOCATION = "settings.fileShare.saveFileLocation"
    }
}
