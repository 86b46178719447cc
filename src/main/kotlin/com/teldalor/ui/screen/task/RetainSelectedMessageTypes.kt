package com.teldalor.ui.screen.task

import androidx.compose.runtime.MutableState

/**
 * Selected types absent from the counts map are dropped; an empty map clears the selection
 * entirely.
 */
internal suspend fun retainSelectedMessageTypes(
    messageTypeCounts: Map<String, Int>,
    selectedState: MutableState<Set<String>>
) {
    // Drop selected types that no longer occur in the results
    val retained = selectedState.value.intersect(messageTypeCounts.keys)
    selectedState.value = retained
}
