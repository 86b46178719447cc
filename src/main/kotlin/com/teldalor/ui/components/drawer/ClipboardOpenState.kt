package com.teldalor.ui.components.drawer

import com.teldalor.clipboard.ClipboardContent
import com.teldalor.clipboard.ClipboardParseResult
import com.teldalor.clipboard.ClipboardTextDispatch
import com.teldalor.clipboard.dispatchClipboardTextSnapshot
import com.teldalor.ui.components.model.ClipboardPathCandidateUiState
import com.teldalor.ui.components.model.ClipboardPathDialogUiState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File

/**
 * How clipboard content reached the app: pasted in the file browser, or handed over by a second
 * start of the app while this one was running.
 */
enum class ClipboardTextEntryMode {
    Open,
    Paste,
}

/**
 * Finds the existing paths in clipboard content and opens them in the file browser: one path at
 * once, several through a chooser. Text that names no path is offered for reading (or, when it is
 * one link, for opening in the browser).
 */
class ClipboardOpenState(private val homeState: HomeState) {
    private var candidatePaths: List<String> = emptyList()

    private val _pathDialog = MutableStateFlow<ClipboardPathDialogUiState?>(null)
    val pathDialog: StateFlow<ClipboardPathDialogUiState?> = _pathDialog.asStateFlow()

    private val _textDialog = MutableStateFlow<ClipboardTextDispatch?>(null)

    /**
     * Text that named no path ([ClipboardTextDispatch.ShowContent] or [ClipboardTextDispatch.DownloadUrl]).
     */
    val textDialog: StateFlow<ClipboardTextDispatch?> = _textDialog.asStateFlow()

    private val _alreadyRunningDialog = MutableStateFlow(false)

    /**
     * True after a second start of the app handed its text over to this one.
     */
    val alreadyRunningDialog: StateFlow<Boolean> = _alreadyRunningDialog.asStateFlow()

    suspend fun dispatchContent(content: ClipboardContent, mode: ClipboardTextEntryMode) {
        if (mode == ClipboardTextEntryMode.Open) _alreadyRunningDialog.value = true
        val rawText = content.texts.joinToString("\n").trim()
        val paths = withContext(Dispatchers.IO) {
            (content.filePaths + rawText.lines().map { it.trim().removeSurrounding("\"") })
                .filter { it.isNotEmpty() && File(it).exists() }
                .map { File(it).absolutePath }
                .distinct()
        }
        val url = rawText.takeIf {
            !it.contains(Regex("\\s")) && (it.startsWith("http://", true) || it.startsWith("https://", true))
        }
        when (val dispatch = dispatchClipboardTextSnapshot(ClipboardParseResult(rawText, url), paths)) {
            is ClipboardTextDispatch.ExistingPaths -> {
                if (dispatch.paths.size == 1) {
                    homeState.openPathWithHighlight(dispatch.paths.single())
                } else {
                    candidatePaths = dispatch.paths
                    _pathDialog.value = ClipboardPathDialogUiState(
                        dispatch.paths.mapIndexed { index, path -> ClipboardPathCandidateUiState(index, path) }
                    )
                }
            }
            is ClipboardTextDispatch.DownloadUrl, is ClipboardTextDispatch.ShowContent -> _textDialog.value = dispatch
            ClipboardTextDispatch.Empty -> Unit
        }
    }

    /**
     * Opens the candidate at [index] of the chooser and closes it.
     */
    suspend fun selectCandidate(index: Int) {
        val path = candidatePaths.getOrNull(index) ?: return
        dismissPathDialog()
        homeState.openPathWithHighlight(path)
    }

    fun dismissPathDialog() {
        candidatePaths = emptyList()
        _pathDialog.value = null
    }

    fun dismissTextDialog() {
        _textDialog.value = null
    }

    fun dismissAlreadyRunningDialog() {
        _alreadyRunningDialog.value = false
    }
}
