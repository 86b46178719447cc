package com.teldalor.data

/**
 * State of a task: running (or queued), paused, finished without failures, or stopped with
 * failures (also after a cancel or an interrupted run).
 */
enum class StatusEnum {
    LOADING,
    PAUSE,
    SUCCESS,
    FAILURE,
}
