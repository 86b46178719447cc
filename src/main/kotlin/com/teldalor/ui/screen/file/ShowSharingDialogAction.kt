/*
 * Writes the item paired with Sharing mode into the shared storage dialog state, replacing
 * whatever pair it held before.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.dialog.StorageDetailsMode

internal class ShowSharingDialogAction(
    private val item: FileSimpleInfo,
    private val storageDialog: MutableState<Pair<FileSimpleInfo, StorageDetailsMode>?>,
) : () -> Unit {
    override fun invoke() {
        storageDialog.value = item to StorageDetailsMode.Sharing
    }
}
