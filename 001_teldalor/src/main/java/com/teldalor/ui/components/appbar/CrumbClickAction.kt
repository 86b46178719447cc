/*
 * Turns a tap on one breadcrumb into navigation. On invoke it launches a coroutine that rebuilds
 * the full path up to the tapped crumb and hands it to the file state. This is skipped when the
 * current disk is a system share.
 */
package com.teldalor.ui.components.appbar

import androidx.compose.runtime.State
import com.teldalor.data.file.PathInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.share.Share
import com.teldalor.data.main.share.ShareProtocol
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CrumbClickAction(
    private val scope: CoroutineScope,
    private val paths: List<String>,
    private val index: Int,
    private val pathSeparator: String,
    private val fileState: FileState,
    private val deskTypeDelegate: State<DiskBase?>,
    private val rootPathDelegate: State<PathInfo>,
) : () -> Unit {

    override fun invoke() {
        // The caller returns at once, and the delegates are read inside the coroutine, so their
        // values at run time are used.
        scope.launch(Dispatchers.Default) {
            val deskType = deskTypeDelegate.value

            // Crumbs of a system share don't navigate
            if (deskType is Share && deskType.protocol == ShareProtocol.System) return@launch

            // For paths [a, b, c] and index 1, subList(0, 2) gives [a, b]. The index must be below
            // paths.size, or subList throws.
            val selectedFullPath = buildPath(
                basePath = rootPathDelegate.value.path,
                path = paths.subList(0, index + 1),
                pathSeparator = pathSeparator,
            )

            fileState.updatePath(
                path = selectedFullPath
            )
        }
    }
}
