/*
 * Refreshes the unavailable reason of each selected copy destination from the current endpoint
 * loads. A missing or failed load marks the destination unavailable. A destination already marked
 * unavailable is resolved again once its endpoint stops loading.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.State
import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyDestinationLoad
import com.teldalor.ui.state.file.CopyDestinationState
import java.util.concurrent.CancellationException
import strings.AppStrings

private suspend fun updateAvailability(
    selected: State<List<CopyDestination>>,
    state: CopyDestinationState,
    screen: CopyDestinationScreen,
    loads: State<List<CopyDestinationLoad>>
) {
    selected.value.forEach { target ->
        val load = loads.value.firstOrNull { load ->
            load.endpoint == target.directory.endpoint
        }
        // No load for the endpoint, or it failed: the destination can't be used.
        if (load == null || load.error != null) {
            state.updateAvailability(
                target.directory,
                load?.error ?: AppStrings.ui_target_endpoint_unavailable
            )
            // return@forEach skips only this destination, and the loop goes on with the next one.
            return@forEach
        }
        // Re-check destinations that were marked unavailable once their endpoint has loaded.
        if (!load.loading && target.unavailableReason != null) {
            try {
                screen.request.resolveDirectory(target.directory.endpoint, target.directory.file)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state.updateAvailability(
                    target.directory,
                    error.message ?: AppStrings.ui_target_unavailable
                )
                return@forEach
            }
            try {
                // This runs only when resolveDirectory returned without throwing, and a null
                // reason marks the destination available again.
                state.updateAvailability(target.directory, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state.updateAvailability(
                    target.directory,
                    error.message
                        ?: AppStrings.ui_target_unavailable
                )
            }
        }
    }
}
