/*
 * Turns opening one entry of a path list into a no-argument callback that starts openPathCoroutine
 * on the Default dispatcher in the given scope, passing along the captured values and the disk and
 * root-path state holders.
 */
package com.teldalor.ui.components.appbar

import androidx.compose.runtime.State
import com.teldalor.data.file.PathInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Асинхронный запуск логики открытия выбранного пути.
 */
internal class AppBarPathOpenAction(
    private val scope: CoroutineScope,
    private val paths: List<String>,
    private val index: Int,
    private val pathSeparator: String,
    private val fileState: FileState,
    private val deskTypeState: State<DiskBase?>,
    private val rootPathState: State<PathInfo?>,
) : () -> Unit {
    override fun invoke() {
        // Returns without waiting; the launched job is not kept, so nothing here can cancel or
        // await it.
        scope.launch(Dispatchers.Default) {
            openPathCoroutine(
                paths = paths,
                index = index,
                pathSeparator = pathSeparator,
                fileState = fileState,
                deskTypeState = deskTypeState,
                rootPathState = rootPathState,
            )
        }
    }
}
