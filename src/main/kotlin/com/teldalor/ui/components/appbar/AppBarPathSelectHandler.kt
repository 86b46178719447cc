/*
 * Turns a chosen path string into background work: each call launches selectPathCoroutine on the
 * Default dispatcher in the given scope with the shared file state.
 */
package com.teldalor.ui.components.appbar

import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Обработчик выбора нового пути для навигации.
 */
internal class AppBarPathSelectHandler(
    private val scope: CoroutineScope,
    private val fileState: FileState,
) : (String) -> Unit {
    override fun invoke(selectedPath: String) {
        scope.launch(Dispatchers.Default) {
            selectPathCoroutine(fileState, selectedPath)
        }
    }
}
