package com.teldalor.ui.state.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.extensions.formatSpeed
import strings.AppStrings

/**
 * What a task does.
 */
enum class TaskType {
    Copy,
    Move,
    Delete,
    Download,
}

/**
 * Live figures of a running task: files done of all files, bytes, speed in bytes per second and
 * remaining seconds (null while unknown), files in work at once, failures so far, and the file in
 * work with a passing message.
 */
data class TaskProgress(
    val cur: Int = 0,
    val max: Int = 0,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
    val speed: Long? = null,
    val remainingSeconds: Long? = null,
    val parallel: Int = 0,
    val failures: Int = 0,
    val currentPath: String? = null,
    val message: String? = null,
)

/**
 * One file operation run as a task. [params] holds its arguments (`path` the source; `target` the
 * destination folder for copy and move; `conflict` the [com.teldalor.ui.state.file.FileOperationType]
 * chosen for a clash); [key] is given when the task is queued; [result] holds the summary result
 * (path -> raw message), the full per-file results are in the task's journal.
 */
data class Task(
    val type: TaskType,
    val status: StatusEnum,
    val params: Map<String, String> = emptyMap(),
    val protocol: FileProtocol = FileProtocol.Local,
    val protocolId: String = "",
    val key: Long = 0L,
    val result: Map<String, String> = emptyMap(),
    val progress: TaskProgress = TaskProgress(),
) {
    fun failureCount(): Int = progress.failures

    fun currentProgressCur(): Int = progress.cur

    fun currentProgressMax(): Int = progress.max

    fun transientResultMessage(): String? = progress.message

    fun transientResultPath(): String? = progress.currentPath

    /**
     * The text shown for a raw per-file result: the engine's codes become words, any other text
     * (an error message) is shown as it is.
     */
    fun resultMessage(path: String, raw: String): String = taskResultText(raw)

    fun runtimeMetricSpeedText(): String? = progress.speed?.formatSpeed()

    fun runtimeMetricRemainingText(): String? = progress.remainingSeconds?.let { seconds ->
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    fun activeParallelCount(): Int = progress.parallel

    fun runtimeByteSpeedPerSecond(): Double? = progress.speed?.toDouble()

    @Composable
    fun ToTitle(style: TextStyle = LocalTextStyle.current) {
        val title = when (type) {
            TaskType.Copy -> AppStrings.ui_copy
            TaskType.Move -> AppStrings.ui_move
            TaskType.Delete -> AppStrings.ui_delete
            TaskType.Download -> AppStrings.ui_download
        }
        Text(
            text = params["path"]?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }?.let { "$title $it" } ?: title,
            style = style,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    @Composable
    fun ToIcon() {
        Icon(
            imageVector = when (type) {
                TaskType.Copy -> Icons.Default.ContentCopy
                TaskType.Move -> Icons.Default.DriveFileMove
                TaskType.Delete -> Icons.Default.Delete
                TaskType.Download -> Icons.Default.Download
            },
            contentDescription = null,
        )
    }
}

/** Raw result codes the operation engine writes into the journal. */
object TaskResultCode {
    const val SUCCESS = "success"
    const val SKIPPED = "skipped"
    const val CANCELED = "canceled"
    const val INTERRUPTED = "interrupted"
    const val NOT_FOUND = "not_found"
    const val TARGET_INSIDE_SOURCE = "target_inside_source"

    /** Codes that do not count as a failure. */
    fun isFailure(raw: String): Boolean = raw != SUCCESS && raw != SKIPPED
}

internal fun taskResultText(raw: String): String = when (raw) {
    TaskResultCode.SUCCESS -> AppStrings.ui_success
    TaskResultCode.SKIPPED -> AppStrings.ui_skip
    TaskResultCode.CANCELED -> AppStrings.ui_canceled
    TaskResultCode.INTERRUPTED -> AppStrings.ui_task_interrupted
    TaskResultCode.NOT_FOUND -> AppStrings.ui_file_not_found
    TaskResultCode.TARGET_INSIDE_SOURCE -> AppStrings.ui_target_inside_source
    else -> raw
}

/**
 * One line of result text: "path: message", or the message alone when there is no path.
 */
fun formatTaskResultDisplay(path: String, raw: String): String =
    if (path.isBlank()) raw else "$path: $raw"

/**
 * Trims a (path, message) pair for display; a blank message falls back to the path's own text.
 */
fun normalizeTaskResultDisplay(path: String, message: String): Pair<String, String> =
    path.trim() to message.trim().ifEmpty { AppStrings.ui_failed }

/**
 * A partial file that a task's clean-up could not remove, with the reason code (for example
 * `ownership_unverified` or `writer_not_stopped`); [path] is null when the failure is not about one file.
 */
data class TaskCleanupFailure(
    val taskKey: Long,
    val path: String?,
    val reason: String,
)

/**
 * A partial file a task left on disk; [sizeBytes] is null when it cannot be read.
 */
data class TaskResidualFile(
    val path: String,
    val sizeBytes: Long?,
)

/**
 * The partial files a stopped task left behind. [recovered] is set when they were found at start
 * from a run the program did not finish; [unknown] when the journal names a file whose making was
 * never confirmed, so more may be left than listed.
 */
data class TaskResidualSummary(
    val taskKey: Long,
    val files: List<TaskResidualFile>,
    val recovered: Boolean,
    val unknown: Boolean,
)
