/*
 * Wraps the search text, regex flags and selected message types in a no-argument callable that can
 * be passed wherever a () -> Unit is expected; each call forwards them to resetFilters.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.MutableState

private class ResetFiltersAction(
    private val searchInputText: MutableState<String>,
    private val useRegexInput: MutableState<Boolean>,
    private val appliedSearchText: MutableState<String>,
    private val appliedUseRegex: MutableState<Boolean>,
    private val selectedMessageTypes: MutableState<Set<String>>
) : () -> Unit {
    /**
     * Only the MutableState holders are kept, not their values, so resetFilters works on whatever
     * they hold at call time.
     */
    override fun invoke() {
        resetFilters(
            searchInputText = searchInputText,
            useRegexInput = useRegexInput,
            appliedSearchText = appliedSearchText,
            appliedUseRegex = appliedUseRegex,
            selectedMessageTypes = selectedMessageTypes
        )
    }
}
