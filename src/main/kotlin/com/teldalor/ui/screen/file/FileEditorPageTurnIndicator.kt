/*
 * Turns a page-turn pull into indicator state and draws it. editorPageTurnIndicatorState maps a
 * direction, a pulled distance and a threshold to a progress fraction and a phase.
 * FileEditorPageTurnIndicatorContent renders that state as an arrow or spinner, a label and a
 * progress bar, and draws nothing while no direction is set.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import strings.AppStrings

/**
 * The indicator for a pull of [accumulatedDistance] toward [direction]: its progress toward
 * [threshold], ready once reached; idle without a direction or with no threshold.
 */
internal fun editorPageTurnIndicatorState(
    direction: EditorPageTurnDirection?,
    accumulatedDistance: Float,
    threshold: Float,
): EditorPageTurnIndicatorState {
    // A threshold of zero or less would divide by zero or flip the sign, so it yields the idle
    // state, as does a missing direction.
    if (direction == null || threshold <= 0f) return EditorPageTurnIndicatorState()
    // For example, 48 against a threshold of 96 gives 0.5 and Pulling; 120 gives 1.25, which is
    // held to 1 and gives Ready; a negative distance gives 0.
    val progress = (accumulatedDistance / threshold).coerceIn(0f, 1f)
    return EditorPageTurnIndicatorState(
        direction = direction,
        progress = progress,
        phase = if (progress >= 1f) EditorPageTurnPhase.Ready else EditorPageTurnPhase.Pulling,
    )
}

/**
 * Shows which page a pull turns to and how far it has gone.
 */
@Composable
internal fun FileEditorPageTurnIndicatorContent(
    state: EditorPageTurnIndicatorState = EditorPageTurnIndicatorState(EditorPageTurnDirection.Next, 0.6f),
    modifier: Modifier = Modifier,
) {
    // Without a direction the indicator is idle and nothing is drawn.
    val direction = state.direction ?: return
    Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, tonalElevation = 3.dp, shadowElevation = 3.dp) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // While loading, a spinner replaces the arrow; otherwise the arrow points up for the
            // previous page and down for the next.
            if (state.phase == EditorPageTurnPhase.Loading) {
                CircularProgressIndicator(Modifier.size(24.dp))
            } else {
                Icon(
                    if (direction == EditorPageTurnDirection.Previous) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                )
            }
            Text(
                when {
                    // Loading wins over Ready, and Ready wins over the direction labels.
                    state.phase == EditorPageTurnPhase.Loading -> AppStrings.ui_loading
                    state.phase == EditorPageTurnPhase.Ready -> AppStrings.ui_editor_release_to_turn_page
                    direction == EditorPageTurnDirection.Previous -> AppStrings.ui_editor_previous_page
                    else -> AppStrings.ui_editor_next_page
                },
                style = MaterialTheme.typography.labelMedium,
            )
            // In the text area, Loading is set by copying the pulled state, so the bar keeps its
            // last progress while the page loads.
            LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.width(120.dp))
        }
    }
}
