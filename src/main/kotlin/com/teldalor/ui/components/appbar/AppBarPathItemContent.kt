/*
 * Renders one breadcrumb segment of the app bar path inside a lazy list. Invoking the class with
 * an index builds that segment's full path and reads the bookmarks and hidden-file flag. It passes
 * these, with three remembered callbacks, to PathSwitchContainer.
 */
package com.teldalor.ui.components.appbar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.teldalor.data.file.PathInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope

internal class AppBarPathItemContent(
    private val items: List<String>,
    private val paths: List<String>,
    private val pathSeparator: String,
    private val fileBookmarkState: FileBookmarkState,
    private val fileState: FileState,
    private val scope: CoroutineScope,
    private val deskType: State<DiskBase?>,
    private val rootPath: State<PathInfo>,
    private val isHideFile: State<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must be below items.size and at most paths.size. At index 0 the sublist is empty,
        // so nowPath comes from the root alone.
        val current = items[index]
        // Path of this segment: root path plus all preceding segments.
        val nowPath = buildPath(
            base = rootPath.value.path,
            items = paths.subList(0, index),
            separator = pathSeparator
        )
        val latestBookmarksList = fileBookmarkState.bookmarks.toList()
        // Keeps one bound reference across recompositions until fileState changes.
        val onClickOs = remember(fileState) { fileState::openPath }
        // Keyed on index and paths, so each segment's callback is rebuilt when they change.
        // deskType and rootPath go in as State holders, not as read values.
        val onStartOs: () -> Unit = remember(scope, deskType, rootPath, paths, index, pathSeparator, fileState) {
            { scope.pathSwitchOnStartOs(paths, index, pathSeparator, fileState, deskType, rootPath) }
        }
        val onDragEnd: (String) -> Unit = remember(scope, fileState) {
            { scope.pathSwitchOnDragEnd(fileState, it) }
        }
        PathSwitchContainer(
            nowPathName = current,
            nowPath = nowPath,
            isHideFile = isHideFile.value,
            latestBookmarksList = latestBookmarksList,
            onClickOs = onClickOs,
            onStartPathChange = onStartOs,
            onDragEnd = onDragEnd
        )
    }
}
