/*
 * A callable bound to one run that clears old failure items, marks loading, and then publishes the
 * record into failureRecord, which loadFailureItems reads.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncFailureItem
import com.teldalor.ui.state.main.SyncRunRecord

internal class LoadFailuresAction(
    private val record: SyncRunRecord,
    private val failureItems: MutableState<List<SyncFailureItem>?>,
    private val loadingFailures: MutableState<Boolean>,
    private val failureRecord: MutableState<SyncRunRecord?>,
) : () -> Unit {
    override fun invoke() {
        failureItems.value = null
        loadingFailures.value = true
        failureRecord.value = record
    }
}
