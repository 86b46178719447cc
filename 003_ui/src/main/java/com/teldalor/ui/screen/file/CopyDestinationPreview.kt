/*
 * Builds a fixed sample copy-destination state and renders CopyDestinationPage with it at several
 * Compose preview sizes. sampleCopyDestinationState creates three local source files and eight
 * candidate destinations, preselects the first, and returns the state together with the
 * candidates. CopyDestinationSample remembers that pair, collects the state's flows, groups
 * candidates into one load per endpoint, and routes the toggle and clear callbacks into the
 * state's select and remove methods. Cleared destinations are also kept in a local list that hides
 * them from the visible candidates.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.service.mcp.file.FileEndpointRef
import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyDestinationLoad
import com.teldalor.ui.state.file.CopyDestinationState
import com.teldalor.ui.state.file.CopyEndpointIdentity
import com.teldalor.ui.state.file.CopyFileSnapshot

internal fun sampleCopyDestinationState(): Pair<CopyDestinationState, List<CopyDestination>> {
    // The third entry overrides only the name, so its other fields keep whatever
    // pathFileSimpleInfo produces.
    val localFiles = listOf(
        FileSimpleInfo.pathFileSimpleInfo("/Pictures/photo.jpg")
            .copy(name = "photo.jpg", isDirectory = false, size = 3_200_000L),
        FileSimpleInfo.pathFileSimpleInfo("/Documents/项目说明.pdf")
            .copy(name = "项目说明.pdf", isDirectory = false, size = 240_000L),
        FileSimpleInfo.pathFileSimpleInfo("/Pictures/旅行照片").copy(name = "旅行照片")
    )
    // Every source snapshot gets the same Local identity from sampleEndpoint.
    val sources = CopyDestinationState(
        sessionId = "preview",
        initialSources = localFiles.map { CopyFileSnapshot(sampleEndpoint(FileProtocol.Local), it) }
    )
    // Each triple is protocol, display name and path; the map turns it into a destination on a
    // sample endpoint for that protocol.
    val endpointDestinations = listOf(
        Triple(FileProtocol.Local, "本机", "/home/sample"),
        Triple(FileProtocol.Device, "Redmi K30 Pro", "/storage/emulated/0"),
        Triple(FileProtocol.Network, "家庭文件库", "/Archive"),
        Triple(FileProtocol.Local, "照片归档", "/mnt/Archive/Photos/2026/Travel/Originals"),
        Triple(FileProtocol.Device, "存储卡备份", "/storage/1234-5678/Backups"),
        Triple(FileProtocol.Network, "项目资料", "/Projects/FolderSpan/Design/References/Material3")
    ).map { (type, name, path) ->
        val endpoint = sampleEndpoint(type)
        CopyDestination(
            directory = CopyFileSnapshot(
                endpoint,
                FileSimpleInfo.pathFileSimpleInfo(path).copy(
                    endpoint = type,
                    deviceId = endpoint.endpoint.sourceId
                )
            ),
            endpointName = name,
            connectionName = when (type) {
                FileProtocol.Local -> "本机"
                FileProtocol.Device -> "Redmi K30 Pro"
                else -> "家庭文件库"
            },
            availableSpace = when {
                path == "/home/sample" -> 128L * 1_073_741_824L
                path == "/storage/emulated/0" -> 24L * 1_073_741_824L
                else -> null
            }
        )
    }
    // Each pair is a source id and a label; "cloud" becomes a Network endpoint and any other id
    // becomes a Device endpoint rooted at "/home/user".
    val fixedDestinations = listOf("office-device" to "办公室电脑", "cloud" to "云端备份").map { source ->
        val endpoint = FileEndpointRef(
            type = if (source.first == "cloud") FileProtocol.Network else FileProtocol.Device,
            sourceId = source.first
        )
        CopyDestination(
            directory = CopyFileSnapshot(
                endpointIdentity = CopyEndpointIdentity("preview", endpoint, source.first, "/"),
                directory = FileSimpleInfo.pathFileSimpleInfo(
                    if (endpoint.type == FileProtocol.Device) "/home/user" else "/Backups"
                ).copy(endpoint = endpoint.type, deviceId = endpoint.sourceId)
            ),
            endpointName = source.second,
            connectionName = source.second
        )
    }
    // The endpoint list comes first, so destinations.first() is the Local "/home/sample" entry
    // that is preselected below.
    val destinations = endpointDestinations + fixedDestinations
    // 预览默认展示“已选目标”状态；用户仍可取消或重新添加。
    sources.select(destinations.first())
    return sources to destinations
}

@Composable
fun CopyDestinationSample() {
    // remember keeps one state across recompositions; without it every recomposition would rebuild
    // the state and drop the selection.
    val sources = remember { sampleCopyDestinationState() }
    val (state, candidates) = sources
    val removedDestinations = remember { mutableStateListOf<CopyFileSnapshot>() }
    // Each collectAsState subscribes to a state flow, so a change to controls, selection or
    // sources recomposes the page.
    val controls by state.controls.collectAsState()
    val selected by state.selected.collectAsState()
    val sourceSnapshots by state.sourceSnapshots.collectAsState()
    // 预览中直接由候选目标构造端点加载结果，每个端点一组。
    val endpointLoads = candidates
        .distinctBy { it.directory.endpoint }
        .map {
            // distinctBy keeps only the first candidate per endpoint, so each load lists just that
            // one directory, and later candidates with an equal endpoint appear in no load.
            CopyDestinationLoad(
                endpoint = it.directory.endpoint,
                name = it.connectionName,
                directories = listOf(it),
                loading = false
            )
        }
    // The state filters the candidates first, then any candidate at the same location as a cleared
    // one is dropped.
    val visibleCandidates = state.visibleDestinations(candidates).filterNot { candidate ->
        removedDestinations.any { it.sameLocation(candidate.directory) }
    }
    CopyDestinationPage(
        controls = controls,
        loads = endpointLoads,
        selected = selected,
        visibleFiles = visibleCandidates,
        sourceFiles = sourceSnapshots,
        sourceFilesLoading = false,
        sourceFileLoadFailures = emptyList(),
        selectedSourceEndpoint = null,
        onSelectSourceEndpoint = {},
        onRememberFileScroll = state::rememberScroll,
        onToggleFile = { file ->
            if (selected.none { it.directory.sameLocation(file.directory) }) {
                state.select(file)
            } else {
                state.remove(file.directory)
            }
        },
        onToggleAll = { files ->
            if (files.all { file -> selected.any { it.directory.sameLocation(file.directory) } }) {
                files.forEach { state.remove(it.directory) }
            } else {
                state.selectAll(files)
            }
        },
        onClearSelection = { file ->
            // 记录已移除的目标，使其不再出现在可见列表中。
            state.remove(file.directory)
            removedDestinations += file.directory
        },
        onStart = {},
        onCreateFolder = {},
        onUpdatePermissionRules = {},
        onOpenSourcePermissionSettings = {},
        onCloseError = {}
    )
}

/**
 * Each preview wraps the same sample in MaterialTheme at a different size, from 360 to 1600 dp
 * wide.
 */
@Preview(name = "Compact", widthDp = 360, heightDp = 800)
@Composable
private fun CompactCopyPreview() = MaterialTheme { CopyDestinationSample() }

@Preview(name = "Short", widthDp = 640, heightDp = 360)
@Composable
private fun ShortCopyPreview() = MaterialTheme { CopyDestinationSample() }

@Preview(name = "Medium", widthDp = 720, heightDp = 900)
@Composable
private fun MediumCopyPreview() = MaterialTheme { CopyDestinationSample() }

@Preview(name = "Expanded", widthDp = 1_024, heightDp = 768)
@Composable
private fun ExpandedCopyPreview() = MaterialTheme { CopyDestinationSample() }

@Preview(name = "Large", widthDp = 1_366, heightDp = 900)
@Composable
private fun LargeCopyPreview() = MaterialTheme { CopyDestinationSample() }

@Preview(name = "Extra large", widthDp = 1_600, heightDp = 900)
@Composable
private fun ExtraLargeCopyPreview() = MaterialTheme { CopyDestinationSample() }

/**
 * Every identity uses task "preview", root path "/" and the protocol's enum name; non-Local types
 * also use that name as sourceId.
 */
private fun sampleEndpoint(type: FileProtocol): CopyEndpointIdentity =
    CopyEndpointIdentity(
        taskId = "preview",
        endpoint = FileEndpointRef(type = type, sourceId = if (type == FileProtocol.Local) "" else type.name),
        endpointName = type.name,
        currentPath = "/"
    )
