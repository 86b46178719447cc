/*
 * Removes one file item when invoked. It hands the item, home state and file state to the snackbar
 * host's removeFileItem extension inside a coroutine on the Default dispatcher, so the caller does
 * not wait for it.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FileItemRemoveAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val item: FileSimpleInfo,
    private val homeState: HomeState,
    private val fileState: FileState,
) : () -> Unit {
    override fun invoke() {
        // The launched job is not kept, so this action cannot cancel or await it.
        scope.launch(Dispatchers.Default) {
            snackbarHostState.removeFileItem(
                item = item,
                homeState = homeState,
                fileState = fileState,
            )
        }
    }
}
