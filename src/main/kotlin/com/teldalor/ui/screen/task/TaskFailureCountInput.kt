/*
 * Bundles task key, summary count and failure revision with value-based equality.
 */
package com.teldalor.ui.screen.task

internal data class TaskFailureCountInput(
    val taskKey: Long,
    val summaryCount: Int,
    val failureRevision: Int,
)
