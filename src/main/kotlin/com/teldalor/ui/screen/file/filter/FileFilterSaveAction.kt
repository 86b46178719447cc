/*
 * Saves a file filter when invoked by forwarding every captured value to the snackbar host's
 * saveFileFilter extension, inside a coroutine on the Default dispatcher. The type, extensions,
 * current filter, screen and index are fixed when the action is built, so changing any of them
 * needs a new instance. Only fileFilterDelegate, a MutableState, is a handle that the callee can
 * write back through.
 */
package com.teldalor.ui.screen.file.filter

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.db.FileFilter
import com.teldalor.ui.state.file.FileFilterState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FileFilterSaveAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val type: String,
    private val fileFilterState: FileFilterState,
    private val extensions: List<String>,
    private val currentFilter: FileFilter,
    private val screen: FileFilterManagerScreen,
    private val index: Int,
    private val fileFilterDelegate: MutableState<FileFilter?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.Default) {
            snackbarHostState.saveFileFilter(
                type = type,
                fileFilterState = fileFilterState,
                extensions = extensions,
                currentFilter = currentFilter,
                screen = screen,
                index = index,
                fileFilterDelegate = fileFilterDelegate,
            )
        }
    }
}
