/*
 * Suspending paste handler whose scope argument goes unused; it reads the copy and move flags when
 * run and forwards the item to HomeState.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.State

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.main.HomeState

import kotlinx.coroutines.CoroutineScope

internal class PasteFileAction(
    private val homeState: HomeState,
    private val item: FileSimpleInfo,
    private val isPasteCopyFile: State<Boolean>,
    private val isPasteMoveFile: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flags are checked independently: if both are true the copy runs and then the move,
        // and if neither is true nothing happens.
        if (isPasteCopyFile.value) homeState.pasteCopyFile(item)
        // Move is given only the item's path, while copy receives the whole item.
        if (isPasteMoveFile.value) homeState.pasteMoveFile(item.path)
    }
}
