/*
 * Packages the search input and applied search states into a () -> Unit whose every invocation
 * delegates to applySearch with the same held arguments.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.MutableState

private class SearchApplyAction(
    private val searchErrorText: String,
    private val searchInputText: MutableState<String>,
    private val appliedSearchText: MutableState<String>,
    private val useRegexInput: MutableState<Boolean>,
    private val appliedUseRegex: MutableState<Boolean>
) : () -> Unit {
    /**
     * searchErrorText is a plain String fixed when the action is built, so a new error text needs
     * a new action, while the MutableState arguments stay live.
     */
    override fun invoke() {
        applySearch(
            searchErrorText = searchErrorText,
            searchInputText = searchInputText,
            appliedSearchText = appliedSearchText,
            useRegexInput = useRegexInput,
            appliedUseRegex = appliedUseRegex
        )
    }
}
