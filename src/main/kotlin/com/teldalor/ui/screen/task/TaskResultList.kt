package com.teldalor.ui.screen.task

/**
 * One row of a task's result list: a per-file result with its text.
 */
data class TaskResultListItem(
    val id: String,
    val path: String,
    val message: String,
)

/**
 * The rows of the result list, one per (path, message) pair, keyed by position and path.
 */
fun buildTaskResultListItems(results: List<Pair<String, String>>): List<TaskResultListItem> =
    results.mapIndexed { index, (path, message) -> TaskResultListItem("$index:$path", path, message) }

/**
 * The rows whose message is one of [messageTypes] (all when none is chosen) and whose path holds
 * [text] (ignoring case), or matches [regex] in regex mode. An invalid regex matches nothing.
 */
fun filterTaskResultListItems(
    items: List<TaskResultListItem>,
    text: String,
    useRegex: Boolean,
    regex: Regex?,
    messageTypes: Set<String>,
): List<TaskResultListItem> = items.filter { item ->
    val typeMatches = messageTypes.isEmpty() || item.message in messageTypes
    val textMatches = when {
        text.isEmpty() -> true
        useRegex -> regex?.containsMatchIn(item.path) == true
        else -> item.path.contains(text, ignoreCase = true)
    }
    typeMatches && textMatches
}
