package com.teldalor

import com.teldalor.data.main.DiskBase
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.MainState
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Refreshes the file screen on app resume. For the system share desk the refresh is retried
 * up to ten times, 500 ms apart, while the visible paths still call for another attempt.
 */
internal suspend fun resumeRefresh(
    isSystemShareDesk: Boolean,
    fileState: FileState,
    mainState: MainState,
    resumeDesk: DiskBase,
    resumePath: String,
    initialVisiblePaths: Set<String>,
) {
    if (!isSystemShareDesk) {
        fileState.updateFileAndFolder()
    } else {
        // Ten attempts with nine 500 ms waits between them give at most about 4.5 s of retrying.
        repeat(10) { attempt ->
            val route = mainState.currentRoute
            val stillUsable = shouldRefreshFileScreenOnResume(
                false,
                route,
                fileState.isLoading.value,
            )
            // Stops once the route or loading state no longer calls for a resume refresh.
            if (!stillUsable) {
                return
            }
            // Stops if the user has moved to another desk or path, so a stale location is never
            // refreshed.
            if (fileState.deskType.value == resumeDesk &&
                        fileState.path.value == resumePath
            ) {
                fileState.updateFileAndFolder()
            } else {
                return
            }
            val snapshotAfterRefresh = fileState.fileAndFolder
                .map { itemModel -> itemModel.path }
                .toSet()
            // Attempt 9 is the tenth and last pass, so it returns without a trailing delay.
            if (!shouldRetrySystemShareResumeRefresh(initialVisiblePaths, snapshotAfterRefresh) || attempt == 9) {
                return
            }
            delay(500.toDuration(DurationUnit.MILLISECONDS))
        }
    }
}
