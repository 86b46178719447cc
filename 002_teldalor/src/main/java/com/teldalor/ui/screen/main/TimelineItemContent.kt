/*
 * Renders one timeline row inside a lazy list by looking up the notification at the given index.
 * Its selection flags come from comparing that notification's key with the selected set and the
 * detail key. Click handlers are bound to that item, and the row's modifier is built from the item
 * scope.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.teldalor.pro.domain.model.UnifiedNotificationKey

private class TimelineItemContent(
    private val items: List<TimelineNotification>,
    private val selectedKeys: Set<UnifiedNotificationKey>,
    private val selectedDetailKey: UnifiedNotificationKey?,
    private val selectionMode: Boolean,
    private val onClick: (TimelineNotification) -> Unit,
    private val onLongClick: (TimelineNotification) -> Unit,
    private val onRequestAction: (TimelineNotification, NotificationAction) -> Unit,
    private val onAccountAction: (TimelineNotification) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Composable lambdas with a receiver are invoked with the receiver as the first argument, so
     * the scope arrives before the index.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list throws IndexOutOfBoundsException.
        val item = items[index]
        TimelineNotificationRow(
            notification = item,
            selected = item.key in selectedKeys,
            lightTapped = item.key == selectedDetailKey,
            selectionMode = selectionMode,
            onClick = remember(onClick, item) { { onClick(item) } },
            onLongClick = remember(onLongClick, item) { { onLongClick(item) } },
            onRequestAction = onRequestAction,
            onAccountAction = onAccountAction,
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
