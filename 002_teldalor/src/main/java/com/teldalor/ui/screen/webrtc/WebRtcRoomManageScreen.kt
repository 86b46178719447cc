package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.isProAuthenticated
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

class WebRtcRoomManageScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val roomState = koinInject<WebRtcRoomState>()
        val deviceState = koinInject<DeviceState>()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        val filterSheetState = rememberBottomSheetState(
            SheetValue.Hidden,
            setOf(SheetValue.Hidden, SheetValue.Expanded)
        )
        val connectionStatus by deviceState.webRtcConnectionStatus.collectAsState()
        val activeConfig by deviceState.webRtcRoomConfig.collectAsState()
        val peerStates by deviceState.webRtcPeerSessionStates.collectAsState()
        val lastError by deviceState.webRtcLastError.collectAsState()
        // This uses plain remember, so a pending connect dialog is not restored after the activity
        // is recreated.
        val pendingConnectRoom = remember { mutableStateOf<WebRtcRoomProfile?>(null) }
        var showFilterSheet by rememberSaveable { mutableStateOf(false) }
        var searchQuery by rememberSaveable { mutableStateOf("") }
        var searchDraft by rememberSaveable { mutableStateOf("") }
        var connectionFilter by rememberSaveable { mutableStateOf(WebRtcRoomConnectionFilter.All) }
        var connectionFilterDraft by rememberSaveable { mutableStateOf(WebRtcRoomConnectionFilter.All) }
        var pinFilter by rememberSaveable { mutableStateOf(WebRtcRoomPinFilter.All) }
        var pinFilterDraft by rememberSaveable { mutableStateOf(WebRtcRoomPinFilter.All) }
        var selectedSource by rememberSaveable { mutableStateOf(WebRtcRoomSource.Other) }
        var selectionMode by rememberSaveable { mutableStateOf(false) }
        // A custom saver is needed because a Set of keys cannot be saved by the default saver.
        var selectedRoomKeys by rememberSaveable(stateSaver = WebRtcRoomKeySetSaver) { mutableStateOf(emptySet()) }
        val loggedIn = isProAuthenticated()
        val sourceOptions = webRtcRoomSourceOptions(loggedIn)
        val visibleSource = resolveWebRtcRoomSource(selectedSource, loggedIn)
        // Only the trimmed query is matched. The badge count still uses isNotBlank, so whitespace
        // alone counts as no filter.
        val normalizedSearchQuery = searchQuery.trim()
        // The pin filter counts as active only while the Other source is visible, which matches
        // where the pin filter is applied and where the sheet shows it. Example: a search text
        // plus the Connected filter gives a count of 2.
        val activeFilterCount = listOf(
            searchQuery.isNotBlank(),
            connectionFilter != WebRtcRoomConnectionFilter.All,
            visibleSource == WebRtcRoomSource.Other && pinFilter != WebRtcRoomPinFilter.All
        ).count { it }
        val hasActiveFilter = activeFilterCount > 0
        val filteredRooms = roomState.rooms.filter { room ->
            webRtcRoomMatchesSearch(
                    name = room.name,
                    wssUrl = room.wssUrl,
                    roomId = room.roomId,
                    sourceLabel = room.source,
                    keyword = normalizedSearchQuery
                ) &&
                matchesConnectedState(room, activeConfig, connectionStatus).let { isConnected ->
                    when (connectionFilter) {
                        WebRtcRoomConnectionFilter.All -> true
                        WebRtcRoomConnectionFilter.Connected -> isConnected
                        WebRtcRoomConnectionFilter.Unconnected -> !isConnected
                    }
                } &&
                if (visibleSource == WebRtcRoomSource.Official) {
                    true
                } else {
                    when (pinFilter) {
                        WebRtcRoomPinFilter.All -> true
                        WebRtcRoomPinFilter.Pinned -> room.pinned
                        WebRtcRoomPinFilter.Unpinned -> !room.pinned
                    }
                } &&
                webRtcRoomMatchesSelectedSource(room.source, visibleSource)
        }

        val filteredRoomKeys = filteredRooms.map { it.catalogKey }.toSet()
        val selectedRooms = filteredRooms.filter { selectedRoomKeys.contains(it.catalogKey) }
        // Selection is always pruned to the visible keys by the effect below, so equal sizes mean
        // every visible room is selected. An empty list never counts as all selected.
        val allVisibleSelected = filteredRoomKeys.isNotEmpty() && selectedRoomKeys.size == filteredRoomKeys.size

        // Profiles are synced once each time this screen enters composition.
        LaunchedEffect(Unit) {
            roomState.syncRoomProfiles()
        }

        // Sources are synced again whenever login state or the resolved source changes. A saved
        // source that is no longer allowed, such as Official after logging out, is replaced by the
        // one actually shown.
        LaunchedEffect (loggedIn, visibleSource) {
            roomState.syncRoomSources(loggedIn, visibleSource)
            // 让选中的来源与实际可见的来源保持一致。
            if (selectedSource != visibleSource) {
                selectedSource = visibleSource
            }
        }

        // Keyed on the visible key set, so this reruns whenever search, filters or source change
        // the list. It drops selected keys that are no longer shown, so bulk actions never touch
        // hidden rooms. Example: {a, b, c} selected while only {a, c} are visible gives {a, c}.
        LaunchedEffect(filteredRoomKeys, selectionMode) {
            if (!selectionMode || selectedRoomKeys.isEmpty()) {
                return@LaunchedEffect
            }
            // Assigning only when the set actually shrinks avoids an extra recomposition when
            // nothing was removed.
            val nextSelection = selectedRoomKeys.filter { it in filteredRoomKeys }.toSet()
            if (nextSelection != selectedRoomKeys) {
                selectedRoomKeys = nextSelection
            }
        }

        AppScaffold(
            topBar = {
                if (selectionMode) {
                    AppTopBar(
                        title = { Text("已选择 ${selectedRoomKeys.size}") },
                        navigationIcon = {
                            IconButton(onClick = {
                                selectionMode = false
                                selectedRoomKeys = emptySet()
                            }) {
                                AppIcon(ImageVector.exit, contentDescription = "退出选择模式")
                            }
                        },
                        actions = {
                            IconButton(onClick = {
                                selectedRoomKeys = if (allVisibleSelected) {
                                    emptySet()
                                } else {
                                    filteredRoomKeys
                                }
                            }) {
                                AppIcon(
                                    if (allVisibleSelected) {
                                        ImageVector.selectAllOff
                                    } else {
                                        ImageVector.selectAllOn
                                    },
                                    contentDescription = if (allVisibleSelected) "取消全选" else "全选"
                                )
                            }
                        }
                    )
                } else {
                    AppTopBar(
                        title = { Text("连接WSS房间") },
                        actions = {
                            IconButton(onClick = { navigator.navigateTo(WebRtcRoomEditRoute(null)) }) {
                                AppIcon(ImageVector.webRtcRoomAdd, contentDescription = "添加房间")
                            }
                            IconButton(onClick = {
                                selectedRoomKeys = searchDraft.trim().let { draft ->
                                    webRtcRoomSearchText(filteredRooms, draft)
                                }
                            }) {
                                AppIcon(ImageVector.search, contentDescription = "搜索房间")
                            }
                            IconButton(onClick = { selectionMode = true }) {
                                AppIcon(ImageVector.more, contentDescription = "连接选项")
                            }
                            AppBadge(
                                content = { Text(activeFilterCount.toString()) }
                            ) {
                                // The drafts are copied from the applied values, so the sheet
                                // opens showing the current filters. Dismissing the sheet without
                                // applying leaves the applied filters unchanged.
                                IconButton(onClick = {
                                    searchDraft = searchQuery
                                    connectionFilterDraft = connectionFilter
                                    pinFilterDraft = pinFilter
                                    showFilterSheet = true
                                }) {
                                    AppIcon(
                                        if (hasActiveFilter) {
                                            ImageVector.toggleFilter
                                        } else {
                                            ImageVector.filtersFilter
                                        },
                                        contentDescription = "筛选房间"
                                    )
                                }
                            }
                        }
                    )
                }
            },
            floatingActionButton = {
                if (selectionMode) {
                    val selectedSingleRoom = selectedRooms.singleOrNull()
                    Column(
                        verticalArrangement = Arrangement.spacedBy(FlexoraDefaults.Gap.sm),
                        horizontalAlignment = Alignment.End
                    ) {
                        FloatingActionButton(
                            onClick = {
                                if (selectedRooms.isEmpty()) {
                                    scope.launch {
                                        snackbarHostState.showSnackbar("请先选择房间")
                                    }
                                    return@FloatingActionButton
                                }
                                pendingConnectRoom.value = if (selectedRooms.size > 1) {
                                    WebRtcRoomProfile(
                                        id = "__connect_selected_rooms__",
                                        name = "连接 ${selectedRooms.size} 房间",
                                        wssUrl = selectedRooms.first().wssUrl,
                                        roomId = selectedRooms.joinToString(",") { it.roomId }
                                    )
                                } else {
                                    selectedRooms.singleOrNull()
                                }
                            }
                        ) {
                            AppIcon(
                                ImageVector.webConnect,
                                contentDescription = if (selectedRooms.size > 1) {
                                    "多房间连接"
                                } else {
                                    "单房间连接"
                                }
                            )
                        }
                        FloatingActionButton(
                            onClick = {
                                if (selectedRoomKeys.isEmpty()) {
                                    scope.launch {
                                        snackbarHostState.showSnackbar("请先选择房间")
                                    }
                                    return@FloatingActionButton
                                }
                                roomState.deleteRoomProfiles(selectedRoomKeys)
                                selectedRoomKeys = emptySet()
                                selectionMode = false
                            }
                        ) {
                            AppIcon(ImageVector.deleteSelected, contentDescription = "删除选中")
                        }
                        // The edit button appears only when exactly one visible room is selected.
                        if (selectedSingleRoom != null) {
                            SmallFloatingActionButton(
                                onClick = {
                                    navigator.navigateTo(
                                        WebRtcRoomEditRoute(selectedSingleRoom!!.catalogKey)
                                    )
                                }
                            ) {
                                AppIcon(ImageVector.edit, contentDescription = "编辑")
                            }
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            navigationBar = {
                if (!selectionMode) {
                    AppNavigationBar {
                        AppNavigationBarItem(
                            selected = true,
                            onClick = { navigator.replaceWith(WebRtcRoomManageRoute()) },
                            icon = {
                                AppIcon(
                                    icon = ImageVector.globe,
                                    contentDescription = "房间连接",
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            label = { Text("房间连接", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        )
                        AppNavigationBarItem(
                            selected = false,
                            onClick = { navigator.replaceWith(WebRtcKeysRoute) },
                            icon = {
                                AppIcon(
                                    icon = ImageVector.images,
                                    contentDescription = "KEY管理",
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            label = { Text("KEY管理", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        )
                    }
                }
            },
            content = { paddingValues ->
                if (filteredRooms.isNotEmpty()) {
                    // Groups are shown in the fixed sourceOrder below. Sources with no rooms are
                    // skipped and get no header.
                    val groupedRooms = filteredRooms.groupBy { it.source }
                    WebRtcRoomContentLayout(
                        paddingValues = paddingValues,
                        roomsSection = {
                            // 有数据时按照来源分组展示（PRO → CloudFlare → 手动添加）
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(FlexoraDefaults.Padding.sm),
                                verticalArrangement = Arrangement.spacedBy(FlexoraDefaults.Padding.xs)
                            ) {
                                // 定义分组展示顺序
                                val sourceOrder = listOf(
                                    WebRtcRoomSource.Official,
                                    WebRtcRoomSource.CloudFlare,
                                    WebRtcRoomSource.Other
                                )
                                sourceOrder.forEach { source ->
                                    val rooms = groupedRooms[source] ?: return@forEach
                                    item {
                                        // 分组标题：来源名称
                                        Text(
                                            text = source.displayName,
                                            style = FlexoraDefaults.TextStyle.Title_Secondary,
                                            color = Color.Gray,
                                            modifier = Modifier.padding(FlexoraDefaults.Padding.md)
                                        )
                                    }
                                    // 该分组下的房间列表
                                    items(rooms, key = { it.catalogKey }) { room ->
                                        val isConnected = matchesConnectedState(room, activeConfig, connectionStatus)
                                        WebRtcRoomItemCard(
                                            room = room,
                                            showSelection = selectionMode,
                                            isSelected = selectedRoomKeys.contains(room.catalogKey),
                                            isConnected = isConnected,
                                            connectionStatus = connectionStatus,
                                            peerStateBadgeText = webRtcRoomPeerStateBadgeText(
                                                activeConfig = activeConfig,
                                                room = room,
                                                peerStates = peerStates
                                            ),
                                            onToggleSelection = {
                                                selectedRoomKeys = if (selectedRoomKeys.contains(room.catalogKey)) {
                                                    selectedRoomKeys - room.catalogKey
                                                } else {
                                                    selectedRoomKeys + room.catalogKey
                                                }
                                            },
                                            onToggleReceiver = {
                                                scope.launch {
                                                    roomState.toggleRoomReceiver(
                                                        room = room,
                                                        currentConfig = activeConfig
                                                    )
                                                }
                                            },
                                            onTogglePin = {
                                                roomState.toggleRoomPinned(room.catalogKey, !room.pinned)
                                            }
                                        )
                                    }
                                }
                            }
                        },
                        peerstatusSection = {
                            WebRtcRoomPeerStatusSection(
                                roomName = webRtcRoomDisplayName(activeConfig),
                                connectionStatus = connectionStatus,
                                statsText = deviceState.getDeviceInfo(),
                                peerStates = peerStates,
                                loadConnectedFiles = { peerId ->
                                    deviceState.getDeviceInfo(peerId)
                                },
                                onDisconnectPeer = { peerId ->
                                    scope.launch {
                                        // The snackbar appears only after the disconnect call
                                        // returns.
                                        roomState.disconnectRoomPeer(peerId)
                                        snackbarHostState.showSnackbar("已断开 $peerId")
                                    }
                                },
                                showRealtimeMetrics = true,
                                lastError = lastError,
                                actions = webRtcRoomStatusActions(
                                    activeConfig = activeConfig,
                                    connectionStatus = connectionStatus,
                                    onOpenRoomDetail = {
                                        navigator.navigateTo(WebRtcRoomDetailRoute())
                                    },
                                    onDisconnectStatus = {
                                        scope.launch {
                                            roomState.disconnectRoom()
                                            snackbarHostState.showSnackbar("已断开当前房间连接")
                                        }
                                    }
                                )
                            )
                        }
                    )
                } else {
                    WebRtcRoomContentLayout(
                        paddingValues = paddingValues,
                        roomsSection = {
                            // 无数据时展示空列表与提示文案
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(FlexoraDefaults.Padding.sm),
                            ) {
                                LazyColumn(
                                    modifier = Modifier
                                        .fillMaxSize()
                                ) {
                                    item {
                                        Text(
                                            text = "暂无房间数据",
                                            style = FlexoraDefaults.TextStyle.Body_Metric,
                                            color = Color.Gray,
                                            textAlign = TextAlign.Center,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(FlexoraDefaults.Padding.md)
                                        )
                                        Text(
                                            text = "PRO用户默认显示PRO和CF房间,您也可以手动添加房间并连接",
                                            style = FlexoraDefaults.TextStyle.Body_Metric,
                                            color = Color.Gray,
                                            textAlign = TextAlign.Center,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(FlexoraDefaults.Padding.md)
                                        )
                                    }
                                }
                            }
                        },
                        peerstatusSection = {
                            WebRtcRoomPeerStatusSection(
                                roomName = webRtcRoomDisplayName(activeConfig),
                                connectionStatus = connectionStatus,
                                statsText = deviceState.getDeviceInfo(),
                                peerStates = peerStates,
                                loadConnectedFiles = { peerId ->
                                    deviceState.getDeviceInfo(peerId)
                                },
                                onDisconnectPeer = { peerId ->
                                    scope.launch {
                                        roomState.disconnectRoomPeer(peerId)
                                        snackbarHostState.showSnackbar("已断开 $peerId")
                                    }
                                },
                                showRealtimeMetrics = true,
                                lastError = lastError,
                                actions = webRtcRoomStatusActions(
                                    activeConfig = activeConfig,
                                    connectionStatus = connectionStatus,
                                    onOpenRoomDetail = {
                                        navigator.navigateTo(WebRtcRoomDetailRoute())
                                    },
                                    onDisconnectStatus = {
                                        scope.launch {
                                            roomState.disconnectRoom()
                                            snackbarHostState.showSnackbar("已断开当前房间连接")
                                        }
                                    }
                                )
                            )
                        }
                    )
                }
            }
        )

        if (showFilterSheet) {
            WebRtcRoomFilterSheet(
                filterSheetState = filterSheetState,
                searchDraft = searchDraft,
                onSearchDraftChange = { searchDraft = it },
                connectionFilterDraft = connectionFilterDraft,
                onConnectionFilterDraftChange = { connectionFilterDraft = it },
                pinFilterDraft = pinFilterDraft,
                onPinFilterDraftChange = { pinFilterDraft = it },
                showPinFilter = visibleSource == WebRtcRoomSource.Other,
                activeFilterCount = activeFilterCount,
                onApply = {
                    searchQuery = searchDraft
                    connectionFilter = connectionFilterDraft
                    pinFilter = pinFilterDraft
                    showFilterSheet = false
                },
                onDismiss = { showFilterSheet = false },
                onReset = {
                    searchQuery = ""
                    searchDraft = ""
                    connectionFilter = WebRtcRoomConnectionFilter.All
                    connectionFilterDraft = WebRtcRoomConnectionFilter.All
                    pinFilter = WebRtcRoomPinFilter.All
                    pinFilterDraft = WebRtcRoomPinFilter.All
                }
            )
        }

        val connectingRoom = pendingConnectRoom.value
        if (connectingRoom != null) {
            AlertDialog(
                onDismissRequest = { pendingConnectRoom.value = null },
                confirmButton = {
                    Button(
                        onClick = {
                            val room = pendingConnectRoom.value ?: return@Button
                            pendingConnectRoom.value = null
                            val selectedRoomsSnapshot = roomState.rooms.filter {
                                it.catalogKey in selectedRoomKeys
                            }
                            val selectedRoomsToConnect = when {
                                // With one or zero keys still matching, the room shown in the
                                // dialog is connected instead.
                                selectedRoomsSnapshot.size > 1 -> selectedRoomsSnapshot
                                else -> listOf(room)
                            }
                            scope.launch {
                                deviceState.connectRooms(selectedRoomsToConnect)
                                // Selection mode and the selection are cleared only after
                                // connectRooms returns, because this runs in order inside the
                                // coroutine.
                                selectionMode = false
                                selectedRoomKeys = emptySet()
                                snackbarHostState.showSnackbar("正在连接房间")
                            }
                        }
                    ) {
                        Text("确定连接")
                    }
                },
                dismissButton = {
                    OutlinedButton(onClick = { pendingConnectRoom.value = null }) {
                        Text("取消")
                    }
                },
                title = { Text("连接房间") },
                text = {
                    Column (
                        verticalArrangement = Arrangement.spacedBy(FlexoraDefaults.Gap.sm),
                    ) {
                        Text("将连接以下房间:")
                        Text(connectingRoom.name)
                        Text("房间号: ${connectingRoom.roomId}")
                        Text(connectingRoom.wssUrl)
                    }
                }
            )
        }
    }
}
