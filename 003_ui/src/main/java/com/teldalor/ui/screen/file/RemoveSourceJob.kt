/*
 * Removes a copy source through the screen's request. On success it clears the screen message, and
 * on failure it shows the error text.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.file.CopyFileSnapshot
import java.util.concurrent.CancellationException
import strings.AppStrings

private suspend fun removeSourceJob(
    screen: CopyDestinationScreen,
    source: CopyFileSnapshot,
    resolvingDirectory: MutableState<Boolean>
) {
    try {
        screen.request.removeSource(source)
        screen.message = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        screen.message = error.message ?: AppStrings.ui_source_endpoint_unavailable
    } finally {
        resolvingDirectory.value = false
    }
}
