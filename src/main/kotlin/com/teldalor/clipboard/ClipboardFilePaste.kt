package com.teldalor.clipboard

import com.teldalor.ui.state.file.ExternalFileImportResult
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.file.PreparedExternalFileBatch
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * How each paste of files from the system clipboard went, for the home screen's snackbar.
 */
object ClipboardFilePasteFeedbackBus {
    private val _events = MutableSharedFlow<ExternalFileImportResult>(extraBufferCapacity = 8)
    val events: SharedFlow<ExternalFileImportResult> = _events.asSharedFlow()

    suspend fun emit(result: ExternalFileImportResult) = _events.emit(result)
}

/**
 * Pastes files from the system clipboard: the batch [pasteFiles] is given is prepared, then copied
 * into its folder as copy tasks (asking about clashes first); how it went goes to
 * [ClipboardFilePasteFeedbackBus].
 */
class ClipboardFilePasteController(private val fileState: FileState) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun pasteFiles(prepare: suspend () -> PreparedExternalFileBatch) {
        scope.launch {
            val result = runCatching {
                val batch = prepare()
                if (batch.files.isEmpty()) {
                    ExternalFileImportResult.Empty
                } else {
                    val tasks = fileState.transferFiles(batch.files, batch.targetPath, TaskType.Copy)
                    if (tasks.isEmpty()) ExternalFileImportResult.Cancelled else ExternalFileImportResult.Started(tasks.size)
                }
            }.getOrElse { ExternalFileImportResult.Failed(it) }
            ClipboardFilePasteFeedbackBus.emit(result)
        }
    }
}

/**
 * The snackbar text of a paste of files from the clipboard.
 */
fun ExternalFileImportResult.clipboardFilePasteFeedbackMessage(): String = when (this) {
    is ExternalFileImportResult.Started -> AppStrings.ui_arg0_tasks_started.format(count.toString())
    ExternalFileImportResult.Empty -> AppStrings.ui_clipboard_no_files
    ExternalFileImportResult.Cancelled -> AppStrings.ui_canceled
    is ExternalFileImportResult.Failed -> error.message ?: AppStrings.ui_file_copy_failed
}
