/*
 * Drops selection and detail state that no longer matches the current items. Selected keys are
 * narrowed to the keys of selectable items, selection mode ends when nothing is selectable, and
 * the detail key is cleared when there is no detail item.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState

import com.teldalor.pro.domain.model.UnifiedNotificationKey

internal fun NotificationScreen.pruneSelection(
    selectableItems: List<TimelineNotification>,
    detailItem: TimelineNotification?,
    selectedKeysState: MutableState<Set<UnifiedNotificationKey>>,
    selectionModeState: MutableState<Boolean>,
    detailKeyState: MutableState<UnifiedNotificationKey?>
) {
    // Keep only selected keys that still belong to a selectable item
    setSelectedKeys(selectedKeysState, selectedKeys(selectedKeysState).intersect(selectableItems.map { it.key }.toSet()))
    // For example, when the list becomes empty, the kept set is empty and selection mode is
    // switched off.
    if (isSelectionMode(selectionModeState) && selectableItems.isEmpty()) {
        setSelectionMode(selectionModeState, false)
    }
    if (detailKey(detailKeyState) != null && detailItem == null) {
        setDetailKey(detailKeyState, null)
    }
}
