/*
 * Sets the shared storage dialog state to this item in Versions mode, differing from the sharing
 * action only in the mode it stores.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.dialog.StorageDetailsMode

internal class ShowVersionsDialogAction(
    private val item: FileSimpleInfo,
    private val storageDialog: MutableState<Pair<FileSimpleInfo, StorageDetailsMode>?>,
) : () -> Unit {
    override fun invoke() {
        storageDialog.value = item to StorageDetailsMode.Versions
    }
}
