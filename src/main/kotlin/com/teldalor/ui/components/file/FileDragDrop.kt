/*
 * Compose modifiers that turn file rows into drag sources and other composables into drop targets,
 * hover expanders and auto-scrolling lists, all coordinated through the shared
 * FileDropSessionRegistry session. A source starts the session once a press becomes a drag, feeds
 * it root-space pointer positions while moving, and on release asks the registry for an endpoint
 * before ending the session. Targets publish their root bounds under a per-instance token. The
 * color, expand and scroll helpers only observe the session flow. Every position and bound is in
 * root coordinates, so all of them can be compared directly.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItemColors
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileDropBounds
import com.teldalor.ui.state.file.FileDropEndpoint
import com.teldalor.ui.state.file.FileDropSessionRegistry
import com.teldalor.ui.state.file.snapshotFileDragSelection

import kotlinx.coroutines.delay

/**
 * The set of files dragged is fixed at press time from the focused file and the current selection,
 * so selection changes made during the drag do not affect what is dropped.
 */
fun Modifier.fileDragSource(
    file: FileSimpleInfo,
    selectedFiles: () -> List<FileSimpleInfo>,
    onDrop: (endpoint: FileDropEndpoint, files: List<FileSimpleInfo>) -> Unit,
    onStationaryLongPress: (() -> Unit)?
): Modifier = composed {
    // Kept so local pointer positions can be converted to root coordinates, the same space that
    // drop targets register their bounds in.
    var layoutCoordinates by remember {
        mutableStateOf<LayoutCoordinates?>(null)
    }

    // The gesture coroutine restarts only when the file's protocol, id or path change, so these
    // wrappers let it call the latest lambdas without restarting.
    val currentSelection by rememberUpdatedState(selectedFiles)
    val currentOnDrop by rememberUpdatedState(onDrop)
    val currentOnStationaryLongPress by rememberUpdatedState(onStationaryLongPress)

    onGloballyPositioned {
        layoutCoordinates = it
    }.pointerInput(file.protocol, file.protocolId, file.path) {
        awaitEachGesture {
            // The gesture is observed in the Initial pass, before descendants handle it.
            val down = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial
            )
            val isMouse = down.type == PointerType.Mouse
            // Mouse presses without the primary button, such as right clicks, are ignored; touch
            // and stylus presses always pass this check.
            val initialButtonsAreValid = !(isMouse && !currentEvent.buttons.isPrimaryPressed)
            if (!initialButtonsAreValid) return@awaitEachGesture
            val dragSelection = snapshotFileDragSelection(
                focusedFile = file,
                selectedFiles = currentSelection()
            )

            var dragging = false
            try {
                while (true) {
                    val event = awaitPointerEvent(
                        pass = PointerEventPass.Initial
                    )
                    // If the tracked pointer is missing from the event, tracking stops.
                    val change = event.changes.firstOrNull {
                        it.id == down.id
                    } ?: break

                    // A release that a descendant already consumed, such as a handled click, ends
                    // tracking without a drop or long press.
                    if (!change.pressed && change.isConsumed) break

                    val distance = (change.position - down.position).getDistance()
                    val heldDuration = change.uptimeMillis - down.uptimeMillis
                    // For example, with a down at 1000 ms, a change at 1500 ms and a 500 ms
                    // timeout, the long press counts as triggered.
                    val longPressTriggered = heldDuration >= viewConfiguration.longPressTimeoutMillis
                    // A drag begins only after movement passes touch slop. Mouse input starts it
                    // at once. For touch, breaking without a long press leaves the gesture to
                    // other handlers, such as list scrolling.
                    if (!dragging && distance > viewConfiguration.touchSlop) {
                        // Touch input only starts a drag after a long press.
                        if (!isMouse && !longPressTriggered) break
                        val coordinates = layoutCoordinates?.takeIf { it.isAttached } ?: break
                        val rootPosition = coordinates.localToRoot(change.position)
                        FileDropSessionRegistry.startInternal(
                            files = dragSelection,
                            horizontal = rootPosition.x,
                            vertical = rootPosition.y,
                            focusedFile = file,
                            preserveFocusOnDrop = !isMouse
                        )
                        dragging = true
                    }

                    if (dragging) {
                        // Consuming in the Initial pass stops descendants from also treating the
                        // drag as a click or scroll.
                        change.consume()
                        val coordinates = layoutCoordinates?.takeIf { it.isAttached } ?: break
                        val rootPosition = coordinates.localToRoot(change.position)
                        FileDropSessionRegistry.move(
                            horizontal = rootPosition.x,
                            vertical = rootPosition.y
                        )
                    }

                    if (!change.pressed) {
                        if (dragging) {
                            // A null endpoint means the release was not over a target, so onDrop
                            // is skipped but the session still ends.
                            val endpoint = FileDropSessionRegistry.captureEndpoint()
                            if (endpoint != null) {
                                currentOnDrop(endpoint, dragSelection)
                            }
                            FileDropSessionRegistry.end()
                        } else if (longPressTriggered && !change.isConsumed) {
                            change.consume()
                            currentOnStationaryLongPress?.invoke()
                        }
                        break
                    }

                    // Before a drag starts, a change consumed by a descendant means that
                    // descendant owns the gesture.
                    if (!dragging && change.isConsumed) break
                }
            } finally {
                // Covers the break and cancellation paths, such as detached coordinates or a lost
                // pointer, so an active session never outlives its gesture.
                if (dragging) {
                    FileDropSessionRegistry.end()
                }
            }
        }
    }
}

fun Modifier.fileDropTarget(
    endpoint: FileDropEndpoint,
    excludeActions: Boolean = false
): Modifier = composed {
    // An identity object unique to this composition instance, used as the registry key so each
    // layout pass re-registers the same entry.
    val token = remember {
        Any()
    }
    val density = LocalDensity.current
    val contentActionBoundary = with(density) {
        48.dp.toPx()
    }

    // When the endpoint changes or this leaves composition, the dispose step runs and removes the
    // registration.
    DisposableEffect(token, endpoint) {
        onDispose {
            FileDropSessionRegistry.unregister(token)
        }
    }

    onGloballyPositioned { coordinates ->
        val rootBounds = coordinates.boundsInRoot()
        // With excludeActions, a 48 dp strip on the right is left out of the drop area. At density
        // 2, for example, a right edge of 400 px becomes 304 px.
        val actionBoundary = if (excludeActions) contentActionBoundary else 0f
        FileDropSessionRegistry.register(
            token = token,
            endpoint = endpoint,
            bounds = FileDropBounds(
                left = rootBounds.left,
                top = rootBounds.top,
                right = rootBounds.right - actionBoundary,
                bottom = rootBounds.bottom
            )
        )
    }
}

/**
 * Highlights the item while the session's hovered endpoint equals this endpoint, compared with ==,
 * and otherwise keeps it transparent.
 */
@Composable
fun fileDropNavigationColors(
    endpoint: FileDropEndpoint,
): NavigationDrawerItemColors {
    val session = FileDropSessionRegistry.session.collectAsState().value
    val isTarget = session?.hoveredEndpoint == endpoint
    return NavigationDrawerItemDefaults.colors(
        unselectedContainerColor = if (isTarget) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            Color.Transparent
        }
    )
}

private const val FileDragHoverExpandDelayMillis = 450L
private val FileDragEdgeScrollZone = 48.dp

fun Modifier.expandOnFileDragHover(
    enabled: Boolean,
    onExpand: () -> Unit
): Modifier = composed {
    var bounds by remember {
        mutableStateOf<FileDropBounds?>(null)
    }
    val session = FileDropSessionRegistry.session.collectAsState().value
    val currentOnExpand by rememberUpdatedState(onExpand)
    // This is false when disabled, when no drag is active, or before the first layout has set
    // bounds.
    val isHovered = enabled && session?.let {
        bounds?.contains(horizontal = it.horizontal, vertical = it.vertical)
    } == true

    // Keyed on isHovered, so leaving within 450 ms cancels the delay, and only a steady hover
    // triggers onExpand.
    LaunchedEffect(isHovered) {
        if (!isHovered) return@LaunchedEffect
        delay(FileDragHoverExpandDelayMillis)
        currentOnExpand()
    }

    onGloballyPositioned { coordinates ->
        val rootBounds = coordinates.boundsInRoot()
        bounds = FileDropBounds(
            left = rootBounds.left,
            top = rootBounds.top,
            right = rootBounds.right,
            bottom = rootBounds.bottom
        )
    }
}

fun Modifier.scrollOnFileDrag(state: LazyListState): Modifier = composed {
    var bounds by remember {
        mutableStateOf<FileDropBounds?>(null)
    }
    val session = FileDropSessionRegistry.session.collectAsState().value
    val edgeZone = with(LocalDensity.current) {
        FileDragEdgeScrollZone.toPx()
    }
    val hasActiveDrag = session != null

    // Restarts when a drag begins or ends. Each tick reads session.value directly rather than the
    // composed snapshot, and the loop exits once the session becomes null.
    LaunchedEffect(hasActiveDrag, state) {
        while (true) {
            val active = FileDropSessionRegistry.session.value ?: break
            val container = bounds
            val velocity = if (
                container?.contains(horizontal = active.horizontal, vertical = active.vertical) == true
            ) {
                // Inside the top or bottom edge zone, the list scrolls by a fifth of the zone per
                // tick. At density 2, for example, 48 dp is 96 px, which gives 19.2 px per tick.
                when {
                    active.vertical < container.top + edgeZone -> -edgeZone / 5f
                    active.vertical > container.bottom - edgeZone -> edgeZone / 5f
                    else -> 0f
                }
            } else {
                0f
            }
            if (velocity != 0f) {
                state.scrollBy(velocity)
            }
            // A 16 ms pause gives roughly sixty scroll steps per second while the pointer stays in
            // an edge zone.
            delay(16)
        }
    }

    onGloballyPositioned { coordinates ->
        val rootBounds = coordinates.boundsInRoot()
        bounds = FileDropBounds(
            left = rootBounds.left,
            top = rootBounds.top,
            right = rootBounds.right,
            bottom = rootBounds.bottom
        )
    }
}
