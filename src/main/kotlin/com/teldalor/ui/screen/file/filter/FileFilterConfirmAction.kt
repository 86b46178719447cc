/*
 * Confirms a file filter when invoked by launching confirmFileFilter on the snackbar host in a
 * coroutine on the Default dispatcher. It passes the chosen filter and the filter state, and the
 * caller returns before the work finishes.
 */
package com.teldalor.ui.screen.file.filter

import androidx.compose.material3.SnackbarHostState

import com.teldalor.db.FileFilter
import com.teldalor.ui.state.file.FileFilterState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FileFilterConfirmAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val fileFilter: FileFilter,
    private val fileFilterState: FileFilterState,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.Default) {
            snackbarHostState.confirmFileFilter(
                fileFilter = fileFilter,
                fileFilterState = fileFilterState,
            )
        }
    }
}
