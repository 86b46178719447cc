/*
 * Click callback that launches ToggleFavoriteAction in the given scope and returns at once, so the
 * toggle lives and is cancelled with that scope.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileFavoriteState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleFavoriteLauncher(
    private val scope: CoroutineScope,
    private val fileFavoriteState: FileFavoriteState,
    private val item: FileSimpleInfo,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = ToggleFavoriteAction(fileFavoriteState, item))
    }
}
