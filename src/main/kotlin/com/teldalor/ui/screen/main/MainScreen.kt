/*
 * Builds the app's root layout, choosing between a modal navigation drawer and an inline animated
 * side drawer from the window size, and keeps MainState's drawer flag and the drawer widget in
 * step in both directions. It reads several Koin-provided states and passes banner and
 * file-selector data down through composition locals. It also follows file drag sessions, opening
 * the drawer when a drag lingers near the left edge and turning off drawer swipes during a drag.
 * Finished drop copies show a snackbar, and a conflict dialog appears whenever the drop operation
 * state flags one.
 */
package com.teldalor.ui.screen.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DrawerDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.teldalor.ProContentProviders
import com.teldalor.ui.components.dialog.FileWarningOperationDialog
import com.teldalor.ui.components.file.FileDragPreview
import com.teldalor.ui.components.file.FileSelectorDependencies
import com.teldalor.ui.components.file.LocalFileSelectorDependencies
import com.teldalor.ui.components.scaffold.AppScaffoldBannerUiState
import com.teldalor.ui.components.scaffold.LocalAppScaffoldBannerUiState
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileDropSessionRegistry
import com.teldalor.ui.state.file.FileExtendOperationResult
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.MainState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.utils.WindowSizeClass

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

import org.koin.compose.koinInject

@Composable
fun MainScreen(
    screenType: WindowSizeClass,
    homeNavigatorContent: @Composable () -> Unit,
) {
    val mainState = koinInject<MainState>()
    val fileState = koinInject<FileState>()
    val fileDragSession by FileDropSessionRegistry.session.collectAsState()
    val dropConflictVisible by fileState.dropOperationState.isWarningOperationDialog.collectAsState()
    val dropSnackbarHostState = remember { SnackbarHostState() }

    val density = LocalDensity.current
    // Largura da zona de entrada do drag junto à gaveta, convertida de dp para px
    val dragStartXDp = with(density) { 32.dp.toPx() }
    // True only while a drag session exists and its horizontal position is within 32dp of the left
    // edge, measured in pixels. At density 2 that is 64px, so a drag at x=50 counts and one at
    // x=80 does not.
    val dragNearDrawer =
        fileDragSession != null &&
            fileDragSession!!.horizontal <= dragStartXDp
    // Restarts whenever dragNearDrawer changes. If the drag leaves the zone before 350 ms pass,
    // the effect is cancelled during the delay and the drawer stays closed.
    LaunchedEffect(dragNearDrawer) {
        if (dragNearDrawer && !mainState.isExpandDrawer.value) {
            delay(350L)
            mainState.updateExpandDrawer(true)
        }
    }

    // Runs for as long as this fileState stays composed. showSnackbar suspends until the snackbar
    // is dismissed or times out, so receipts are shown one at a time, in the order they arrive.
    LaunchedEffect(fileState) {
        fileState.dropCopyCoordinator.receipts.collect { receipt ->
            dropSnackbarHostState.showSnackbar(
                message = when (val result = receipt.result) {
                    is FileExtendOperationResult.Success -> "Copy finished successfully"
                    is FileExtendOperationResult.Failure -> "Copy failed: ${result.error::class.simpleName}"
                    FileExtendOperationResult.Cancelled -> "Copy cancelled"
                },
                duration = SnackbarDuration.Short,
            )
        }
    }

    // When the screen leaves composition, or fileState changes, the drop pipeline is unbound by
    // passing null.
    DisposableEffect(fileState) {
        onDispose {
            fileState.bindDropPipeline(null)
        }
    }

    val notificationState = koinInject<NotificationState>()
    val fileFilterState = koinInject<FileFilterState>()
    val fileBookmarkState = koinInject<FileBookmarkState>()
    // Bookmarks load once per FileBookmarkState instance, not on every recomposition.
    LaunchedEffect(fileBookmarkState) {
        fileBookmarkState.load()
    }

    val isExpandDrawer = mainState.isExpandDrawer.collectAsState()
    val notificationRevision = notificationState.revision
    // The id set is rebuilt only when the revision value changes. Each new set then triggers
    // pruning of ignored banner ids that no longer match any notification.
    val existingNotificationIds = remember(notificationRevision) {
        notificationState.notifications.map { it.id }.toSet()
    }
    LaunchedEffect(existingNotificationIds) {
        notificationState.pruneIgnoredBanners(existingNotificationIds)
    }
    val ignoredBannerIds = notificationState.ignoredBannerIds.toSet()
    // Picks the newest unread, banner-eligible notification first, and only then checks whether it
    // is ignored. With unread A at t=5 and B at t=9, ignoring B gives null rather than falling
    // back to A.
    val latestUnread = remember(notificationRevision, ignoredBannerIds) {
        notificationState.notifications.filter { notification ->
            !notification.isRead &&
                notification.shouldShowInBanner()
        }.maxByOrNull { it.timestamp }
            ?.takeIf { !ignoredBannerIds.contains(it.id) }
    }

    // Opening routes to the notification detail screen. Dismissing adds the id to the ignored set,
    // which changes ignoredBannerIds and hides the banner.
    val scaffoldBannerUiState = AppScaffoldBannerUiState(
        notification = latestUnread,
        onOpen = { notification ->
            mainState.requestOpenScreen(NotificationDetailScreen(notification))
        },
        onDismiss = { notification ->
            notificationState.ignoreBanner(notification.id)
        }
    )
    // toList copies the current filters and bookmarks into new lists for the composition local.
    val fileSelectorDependencies = FileSelectorDependencies(
        fileTypeFilters = fileFilterState.filterFileTypes.toList(),
        bookmarks = fileBookmarkState.bookmarks.toList()
    )

    // The initial value is read only on first composition. Later changes to isExpandDrawer reach
    // the widget through the effect below. confirmStateChange accepts every transition.
    val drawerState = rememberDrawerState(
        initialValue = if (isExpandDrawer.value) {
            DrawerValue.Open
        } else {
            DrawerValue.Closed
        },
        confirmStateChange = { true },
    )

    ProContentProviders {
        CompositionLocalProvider(
            LocalAppScaffoldBannerUiState provides scaffoldBannerUiState,
            LocalFileSelectorDependencies provides fileSelectorDependencies
        ) {
            // Every key event passes through EscapeKeyDropCancel before any child sees it.
            BoxWithConstraints(
                modifier = Modifier
                    .onPreviewKeyEvent(EscapeKeyDropCancel),
                propagateMinConstraints = false
            ) {
                // Modal when the size class is Compact or the width is under twice the maximum
                // drawer width. With Material3's 360dp maximum, a 700dp window is modal and a
                // 720dp one is not.
                val needsModalNavigationDrawer =
                    screenType == WindowSizeClass.Compact ||
                        shouldUseModalNavigationDrawer(
                            screenWidth = maxWidth,
                            drawerWidth = DrawerDefaults.MaximumDrawerWidth,
                        )
                // Reports the current mode to MainState after every successful recomposition.
                SideEffect {
                    mainState.updateNavigationDrawerPresentation(needsModalNavigationDrawer)
                }

                DisposableEffect(mainState) {
                    onDispose {
                        mainState.clearWindowWidthDp()
                    }
                }

                LaunchedEffect(needsModalNavigationDrawer, drawerState) {
                    if (!needsModalNavigationDrawer) {
                        return@LaunchedEffect
                    }
                    // drop(1) skips the value present when collection starts, so only real
                    // transitions are mirrored. A swipe or scrim tap that targets Closed calls
                    // closeAll, not just a drawer flag update.
                    snapshotFlow { drawerState.targetValue }
                        .drop(1)
                        .collectLatest { target ->
                            when (target) {
                                DrawerValue.Open -> {
                                    mainState.updateExpandDrawer(true)
                                }
                                DrawerValue.Closed -> {
                                    mainState.closeAll()
                                }
                            }
                        }
                }
                // Pushes MainState's flag into the drawer widget and acts only when the two
                // disagree. Without that check, each flag change echoed back from the effect above
                // would start another open or close animation.
                LaunchedEffect(needsModalNavigationDrawer, isExpandDrawer.value) {
                    if (!needsModalNavigationDrawer) {
                        return@LaunchedEffect
                    }
                    val wantOpen = isExpandDrawer.value
                    val isOpen = drawerState.currentValue == DrawerValue.Open
                    when {
                        wantOpen && !isOpen -> drawerState.open()
                        !wantOpen && isOpen -> drawerState.close()
                    }
                }

                // Gestures are turned off during a drag, so dragging a file across the left edge
                // cannot swipe the drawer.
                if (needsModalNavigationDrawer) {
                    ModalNavigationDrawer(
                        drawerContent = { MainNavigationDrawer() },
                        drawerState = drawerState,
                        gesturesEnabled = fileDragSession == null,
                        content = {
                            homeNavigatorContent()
                        },
                    )
                } else {
                    Row(
                        modifier = Modifier.background(MaterialTheme.colorScheme.background),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // In inline mode the drawer slides and fades in or out beside the content,
                        // driven directly by isExpandDrawer.
                        AnimatedVisibility(
                            visible = isExpandDrawer.value,
                            enter = expandHorizontally() + fadeIn(),
                            exit = shrinkHorizontally() + fadeOut(),
                        ) {
                            MainNavigationDrawer()
                        }

                        homeNavigatorContent()
                    }
                }

                // Placed after the drawer layout in the box, so the snackbar is drawn on top of it
                // at the bottom centre.
                SnackbarHost(
                    hostState = dropSnackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )

                // Composed last, so the drag preview is drawn above the snackbar and the drawer.
                FileDragPreview(session = fileDragSession)
            }
        }
    }

    if (dropConflictVisible) {
        val operationState = fileState.dropOperationState
        val conflicts = operationState.files.filter { it.isConflict() }
        // The dialog sits outside the providers above, so the banner and file-selector locals are
        // not supplied to it here. Dismiss only hides the dialog. Cancel clears every queued file,
        // conflicting or not, before hiding it.
        FileWarningOperationDialog(
            files = conflicts,
            onConflictPolicyChange = { operation, type ->
                val idx = operationState.files.indexOf(operation)
                if (idx >= 0) {
                    // The chosen policy replaces the matching entry with a copy in place. If
                    // indexOf finds no equal entry it returns -1, and the change is dropped.
                    operationState.files[idx] = operation.withCopy(type = type)
                }
            },
            onDismiss = { operationState.updateWarningOperationDialog(false) },
            onCancel = {
                operationState.files.clear()
                operationState.updateWarningOperationDialog(false)
            },
        )
    }
}

/**
 * Uses a strict comparison, so a width of exactly twice the drawer width keeps the inline layout.
 */
fun shouldUseModalNavigationDrawer(
    screenWidth: Dp,
    drawerWidth: Dp,
): Boolean {
    return screenWidth < (drawerWidth * 2f)
}
