/*
 * Draws one row of the clipboard path candidate list: the candidate at index becomes a full-width
 * clickable ListItem with a folder icon, its path headline and a trailing arrow, then an inset
 * divider unless it is the last candidate. Taps go through a remembered CandidateSelectAction
 * built from onSelect and the candidate.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.teldalor.ui.components.model.ClipboardPathCandidateUiState
import com.teldalor.ui.components.model.ClipboardPathDialogUiState

/**
 * The divider check reads uiState.candidates while the row content reads items, so whether a row
 * counts as last follows uiState.
 */
@Composable
internal fun ClipboardPathItemContent(
    items: List<ClipboardPathCandidateUiState>,
    onSelect: (Int) -> Unit,
    uiState: ClipboardPathDialogUiState,
    index: Int,
) {
    run {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val candidate = items[index]
        // The click action is remembered with onSelect and candidate as keys, so it is rebuilt
        // only when either changes. The transparent container lets the surrounding background show
        // through.
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, candidate) { CandidateSelectAction(onSelect, candidate) }),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = { CandidateHeadline(candidate) },
            leadingContent = {
                Icon(Icons.Outlined.Folder, contentDescription = null)
            },
            trailingContent = {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            },
        )
        // Divider between items, skipped after the last one.
        if (index != uiState.candidates.lastIndex) {
            // The 56dp start inset lines the divider up past the leading folder icon rather than
            // the row's edge.
            HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        }
    }
}
