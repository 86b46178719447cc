/*
 * Click handler for a file grid item that starts choosing a copy destination for that one file.
 * invoke asks FileState for a copy destination request built from the item and the current disk
 * value. It then pushes a CopyDestinationScreen holding that request onto the navigator. Any
 * throwable on the way is shown in a snackbar from a coroutine on scope.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.collections.listOf

internal class CopyDestinationAction(
    private val itemsIndexedScope: LazyGridItemScope,
    private val fileState: FileState,
    private val item: FileSimpleInfo,
    private val navigator: AppNavigator?,
    private val deskTypeState: State<DiskBase>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Catching Throwable means failures in building the request, closing it or pushing the
        // screen all end in the snackbar.
        try {
            // The disk comes from deskTypeState at click time, not when the handler was created.
            val request = fileState.createCopyDestinationRequest(
                listOf(item.copy()),
                deskTypeState.value,
            )
            // With no navigator nothing takes over the request, so it is closed at once.
            if (navigator == null) {
                request.close()
            } else {
                navigator.push(CopyDestinationScreen(request))
            }
        } catch (error: Throwable) {
            // Launched because showSnackbar suspends and this callback cannot.
            scope.launch(block = ShowEndpointErrorSnackbar(snackbarHostState, error))
        }
    }
}
