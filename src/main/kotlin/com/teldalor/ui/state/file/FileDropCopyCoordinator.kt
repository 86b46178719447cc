package com.teldalor.ui.state.file

import com.teldalor.data.file.FileSimpleInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * How a copy started by a drop ended.
 */
sealed interface FileExtendOperationResult {
    data object Success : FileExtendOperationResult
    data class Failure(val error: Throwable) : FileExtendOperationResult
    data object Cancelled : FileExtendOperationResult
}

/**
 * The end of one drop's copy, shown as a snackbar.
 */
data class FileDropCopyReceipt(val endpoint: FileDropEndpoint, val result: FileExtendOperationResult)

/**
 * Where dropped files go: copies them into the endpoint's folder and tells how it ended.
 */
fun interface FileDropPipeline {
    suspend fun drop(endpoint: FileDropEndpoint, files: List<FileSimpleInfo>): FileExtendOperationResult
}

/**
 * Runs the copies that drops start, one after another as they come, and hands out a [receipts]
 * entry for each when it has ended. [dispose] stops waiting for the copies in flight (the copy
 * tasks themselves go on).
 */
class FileDropCopyCoordinator(private val pipeline: () -> FileDropPipeline) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _receipts = MutableSharedFlow<FileDropCopyReceipt>(extraBufferCapacity = 16)
    val receipts: Flow<FileDropCopyReceipt> = _receipts.asSharedFlow()

    fun submit(endpoint: FileDropEndpoint, files: List<FileSimpleInfo>) {
        if (files.isEmpty()) return
        scope.launch {
            val result = runCatching { pipeline().drop(endpoint, files) }
                .getOrElse { if (it is CancellationException) throw it; FileExtendOperationResult.Failure(it) }
            _receipts.emit(FileDropCopyReceipt(endpoint, result))
        }
    }

    fun dispose() {
        scope.coroutineContext.cancelChildren()
    }
}
