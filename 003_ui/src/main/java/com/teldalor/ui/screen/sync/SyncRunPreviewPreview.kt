/*
 * Builds one fixed sync-run preview sample and renders SyncRunPreviewPage with it, so the page can
 * be viewed in the Compose preview tool at six window sizes. Every @Preview function below only
 * calls PreviewSample, so a change to the sample shows up in all six at once.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageViewState
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncPreviewCount
import com.teldalor.ui.state.main.SyncPreviewItem
import com.teldalor.ui.state.main.SyncRunPreview

@Composable
private fun PreviewSample() {
    // These key strings link the names map, the paths map and each item's folder keys, so a
    // renamed key must be changed in all three places.
    val sourceKey = "source"
    val targetKeys = listOf("target-0", "target-1")
    // linkedMapOf keeps insertion order, so the source comes first, then target-0, then target-1.
    val targetNamesByKey = linkedMapOf(
        sourceKey to "Photos",
        targetKeys[0] to "Backup",
        targetKeys[1] to "Archive"
    )
    val preview = SyncRunPreview(
        taskId = "sample",
        selectedTargetCount = 1,
        sourceDisplayName = "Photos",
        syncMode = SyncMode.Mirror,
        targetNamesByKey = targetNamesByKey,
        actionCounts = linkedMapOf(
            SyncPreviewAction.Overwrite to SyncPreviewCount(1, 2_048_000),
            SyncPreviewAction.Recycle to SyncPreviewCount(1, 1_024_000)
        ),
        pageSize = 2,
        totalBytes = 0,
        hasEstimatedPaths = true,
        estimatedPaths = emptyList(),
        hasMoreItems = false,
        canPerform = true,
        paths = mapOf(
            sourceKey to listOf("/Pictures"),
            targetKeys[0] to listOf("/Backup/Photos"),
            targetKeys[1] to listOf("/Archive/Photos")
        )
    )
    MaterialTheme {
        // The arguments are positional, so their order must follow the page's parameter list. The
        // trailing lambdas do nothing, so clicks in the preview have no effect.
        SyncRunPreviewPage(
            preview,
            PageViewState.Content,
            false,
            listOf(
                SyncPreviewItem(
                    action = SyncPreviewAction.Overwrite,
                    sourceFolderKey = targetKeys[0],
                    displayPath = "2026/photo.jpg",
                    estimatedSourceFolderKey = sourceKey,
                    sizeInBytes = 2_048_000
                ),
                SyncPreviewItem(
                    action = SyncPreviewAction.Recycle,
                    sourceFolderKey = targetKeys[0],
                    displayPath = "2026/photo.jpg",
                    sizeInBytes = 1_024_000
                )
            ),
            PageViewState.Content,
            PageAppendState.End,
            null,
            false,
            null,
            { _, _ -> },
            {},
            {},
            {},
            {},
            {}
        )
    }
}

/**
 * The six previews differ only in width and height, from 390 to 1700 dp wide.
 */
@Preview(name = "Compact", widthDp = 390, heightDp = 800)
@Composable
private fun CompactPreview() {
    PreviewSample()
}

@Preview(name = "Medium", widthDp = 720, heightDp = 900)
@Composable
private fun MediumPreview() {
    PreviewSample()
}

@Preview(name = "Expanded", widthDp = 1024, heightDp = 768)
@Composable
private fun ExpandedPreview() {
    PreviewSample()
}

@Preview(name = "Large", widthDp = 1366, heightDp = 900)
@Composable
private fun LargePreview() {
    PreviewSample()
}

@Preview(name = "Extra large", widthDp = 1700, heightDp = 900)
@Composable
private fun ExtraLargePreview() {
    PreviewSample()
}

/**
 * At 360 dp, this is the lowest height in the set.
 */
@Preview(name = "Short window", widthDp = 680, heightDp = 360)
@Composable
private fun ShortPreview() {
    PreviewSample()
}
