/*
 * Renders one segment of a path bar inside a lazy list; the class itself is the item content
 * function, called with the item scope and an index. It reads the segment name from items and
 * builds that segment's path from the root path and the entries of paths that come before it. On a
 * NetworkAccess disk it shows a plain FilterChip whose click is built by networkPathClick. On any
 * other disk it shows PathSwitchContainer, wired to localPathClick, pathSwitchHandler, the
 * bookmarks and the data source's loader. Every handler receives the shared pathState,
 * rootFileInfos and rootPathState.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.network.NetworkAccess
import com.teldalor.ui.components.appbar.PathSwitchContainer

// Элемент строки пути: chip для сетевого диска, иначе PathSwitchContainer.
private class FileSelectorItemContent(
    private val items: List<Any>,
    private val paths: List<String>,
    private val pathSeparator: String,
    private val deskType: DiskBase,
    private val pathState: MutableState<String>,
    private val dependencies: FileSelectorDependencies,
    private val dataSource: FileSelectorDataSource,
    private val rootPathState: MutableState<String>,
    private val rootFileInfos: SnapshotStateList<FileSimpleInfo>,
    private val hideFileState: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(boxScope: LazyItemScope, index: Int) {
        // items and paths are read at the same index; the cast requires each item to be a String,
        // or a ClassCastException is thrown.
        val pathPart = items[index] as String
        // Путь, собранный из частей до chip на позиции `index`.
        val rootPath = rootPathState.value
        // A blank root falls back to the separator alone; for example, root "" with separator "/"
        // gives basis "/".
        val basisPath = if (rootPath.isBlank()) pathSeparator else rootPath
        // subList(0, index) leaves out the current part, so index 0 passes an empty list and index
        // 2 passes the first two parts.
        val chipPathSuffix = buildSelectorPath(basisPath, paths.subList(0, index), pathSeparator)
        if (deskType is NetworkAccess) {
            val chipShape = RoundedCornerShape(25.dp)
            // The handler is rebuilt only when one of these keys changes; rootFileInfos and
            // rootPathState are not keys, so the remembered handler keeps the instances it
            // captured first.
            val onNetworkPathClick = remember(basisPath, paths, index, pathSeparator, pathState) {
                networkPathClick(basisPath, paths, index, pathSeparator, pathState, rootFileInfos, rootPathState)
            }
            FilterChip(
                selected = false,
                onClick = onNetworkPathClick,
                label = { FileSelectorChipLabel(pathPart) },
                leadingIcon = null,
                shape = chipShape,
                border = null
            )
        } else {
            // The raw segment is shown as namePath, while the built path goes in as pathPart;
            // switchPath is rebuilt only when pathState changes.
            PathSwitchContainer(
                namePath = pathPart,
                pathPart = chipPathSuffix,
                isHideFile = hideFileState.value,
                bookmarks = dependencies.bookmarks,
                loadFiles = dataSource.loadFiles,
                onPathClick = remember(
                    basisPath,
                    paths,
                    index,
                    pathSeparator,
                    pathState
                ) { localPathClick(basisPath, paths, index, pathSeparator, pathState, rootFileInfos, rootPathState) },
                switchPath = remember(pathState) { pathSwitchHandler(pathState, rootFileInfos, rootPathState) }
            )
        }
    }
}
