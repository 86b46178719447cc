/*
 * Adds the chosen files as copy sources for the endpoint through the screen's request, clearing
 * the screen message on success or showing the failure's message, or a fallback string, otherwise.
 * The resolving flag always ends false.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.CopyEndpointIdentity

import java.util.concurrent.CancellationException

import strings.AppStrings

internal suspend fun addCopySources(
    screen: CopyDestinationScreen,
    endpoint: CopyEndpointIdentity,
    files: List<FileSimpleInfo>,
    resolvingDirectory: MutableState<Boolean>
) {
    try {
        screen.request.addSources(endpoint, files)
        screen.setMessage(null)
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a failure message.
        throw cancellation
    } catch (cause: Exception) {
        val message = cause.message ?: AppStrings.ui_source_endpoint_unavailable
        screen.setMessage(message)
    } finally {
        resolvingDirectory.value = false
    }
}
