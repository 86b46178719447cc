/*
 * Wraps a file removal as a no-argument callback. Invoking it launches RemoveItemTask on the given
 * scope, handing over the item, the snackbar host and both home and file state.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class RemoveItemAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val item: FileSimpleInfo,
    private val homeState: HomeState,
    private val fileState: FileState,
) : () -> Unit {
    override fun invoke() {
        // The call returns at once. The removal runs on Dispatchers.Default and is cancelled along
        // with the scope.
        scope.launch(
            Dispatchers.Default,
            block = RemoveItemTask(
                snackbarHostState = snackbarHostState,
                item = item,
                homeState = homeState,
                fileState = fileState
            )
        )
    }
}
