/*
 * A callable bound to one run that sets the chosen row kind, which may be null, before pointing
 * detailRecord at that run.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncRunItemKind
import com.teldalor.ui.state.main.SyncRunRecord

internal class SelectDetailKindAction(
    private val record: SyncRunRecord,
    private val detailKind: MutableState<SyncRunItemKind?>,
    private val detailRecord: MutableState<SyncRunRecord?>,
) : (SyncRunItemKind?) -> Unit {
    override fun invoke(kind: SyncRunItemKind?) {
        detailKind.value = kind
        detailRecord.value = record
    }
}
