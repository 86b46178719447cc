package com.teldalor.ui.state.file

import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A place files can be dropped on: a folder [path] on the disk named by [protocol] and [protocolId].
 */
data class FileDropEndpoint(
    val protocol: FileProtocol,
    val protocolId: String,
    val path: String,
)

/**
 * A drop target's area in window (root) coordinates.
 */
data class FileDropBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun contains(horizontal: Float, vertical: Float): Boolean =
        horizontal in left..right && vertical in top..bottom
}

/**
 * A drag of files in progress: the [files], the one shown in the preview, whether they come from
 * outside the app, the pointer position in window coordinates, whether it is a touch drag, and the
 * drop target under the pointer.
 */
data class FileDragSession(
    val files: List<FileSimpleInfo>,
    val previewFile: FileSimpleInfo?,
    val external: Boolean,
    val horizontal: Float,
    val vertical: Float,
    val isTouch: Boolean,
    val hoveredEndpoint: FileDropEndpoint?,
)

/**
 * The files a drag started on [focusedFile] carries: the whole selection when the file is part of
 * it, else the file alone.
 */
fun snapshotFileDragSelection(focusedFile: FileSimpleInfo, selectedFiles: List<FileSimpleInfo>): List<FileSimpleInfo> =
    if (selectedFiles.any { it.path == focusedFile.path && it.protocol == focusedFile.protocol && it.protocolId == focusedFile.protocolId }) {
        selectedFiles.toList()
    } else {
        listOf(focusedFile)
    }

/**
 * The in-app drag and drop of files: the drag in progress ([session]) and the drop targets on
 * screen, each registered under its own token with its area.
 */
object FileDropSessionRegistry {
    private val _session = MutableStateFlow<FileDragSession?>(null)
    val session: StateFlow<FileDragSession?> = _session.asStateFlow()

    private val targets = LinkedHashMap<Any, Pair<FileDropEndpoint, FileDropBounds>>()

    @Synchronized
    fun startInternal(
        files: List<FileSimpleInfo>,
        horizontal: Float,
        vertical: Float,
        focusedFile: FileSimpleInfo,
        preserveFocusOnDrop: Boolean,
    ) {
        _session.value = FileDragSession(
            files = files,
            previewFile = focusedFile,
            external = false,
            horizontal = horizontal,
            vertical = vertical,
            isTouch = preserveFocusOnDrop,
            hoveredEndpoint = endpointAt(horizontal, vertical),
        )
    }

    @Synchronized
    fun move(horizontal: Float, vertical: Float) {
        val current = _session.value ?: return
        _session.value = current.copy(horizontal = horizontal, vertical = vertical, hoveredEndpoint = endpointAt(horizontal, vertical))
    }

    /**
     * The drop target under the pointer now, or null.
     */
    @Synchronized
    fun captureEndpoint(): FileDropEndpoint? = _session.value?.let { endpointAt(it.horizontal, it.vertical) }

    fun end() {
        _session.value = null
    }

    @Synchronized
    fun register(token: Any, endpoint: FileDropEndpoint, bounds: FileDropBounds) {
        targets[token] = endpoint to bounds
    }

    @Synchronized
    fun unregister(token: Any) {
        targets.remove(token)
    }

    /** The last registered target holding the point, so a target laid over another wins. */
    private fun endpointAt(horizontal: Float, vertical: Float): FileDropEndpoint? =
        targets.values.lastOrNull { it.second.contains(horizontal, vertical) }?.first
}
