/*
 * Tests one network's connection and reports the outcome as a localized snackbar: a returned
 * failure Result and a thrown error both become failure messages, and the finally block resets the
 * caller's testing flag.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.network.Network
import com.teldalor.ui.components.showLatestSnackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.AppStrings

/** Runs test connection on a network, updates [isTesting], and shows snackbar with result. Always disconnects after the test. */
internal suspend fun runNetworkTest(
    testNetwork: Network,
    snackbarHostState: SnackbarHostState,
    isTesting: MutableState<Boolean>,
) {
    // Set before the try so the finally block clears it even when the test or the snackbar throws.
    isTesting.value = true
    try {
        // With no root paths, the bare path separator is used as the path to test.
        val path = testNetwork.rootPaths.firstOrNull()?.path ?: testNetwork.pathSeparator
        // Runs on Dispatchers.Default so the connection test does not block the caller's thread.
        val result = withContext(Dispatchers.Default) {
            testNetwork.testConnection(path)
        }
        val displayMessage = when {
            result.isSuccess -> AppStrings.ui_connection_successful
            else -> {
                // A blank message counts as absent, so the generic failure text is shown instead
                // of an empty argument.
                val errorMessage = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                if (errorMessage != null) {
                    AppStrings.ui_connection_failed_arg0.format(errorMessage) ?: AppStrings.ui_connection_failed
                } else {
                    AppStrings.ui_connection_failed
                }
            }
        }
        showLatestSnackbar(snackbarHostState, displayMessage)
    } catch (e: Throwable) {
        // Anything thrown while testing or reporting; fetch failures get their own message
        val errorMessage = e.message?.takeIf { it.isNotBlank() }
        val displayMessage = when {
            // Both spellings match case-insensitively, so a message like "TypeError: failed to
            // fetch" selects the endpoint hint instead of echoing the raw text.
            errorMessage?.contains("Fail to fetch", ignoreCase = true) == true ||
            errorMessage?.contains("Failed to fetch", ignoreCase = true) == true ->
                AppStrings.ui_connection_failed_browser_cannot_access_target_service_check_endpoint
            errorMessage != null ->
                AppStrings.ui_connection_failed_arg0.format(errorMessage) ?: AppStrings.ui_connection_failed
            else -> AppStrings.ui_connection_failed
        }
        showLatestSnackbar(snackbarHostState, displayMessage)
    } finally {
        testNetwork.disconnect()
        isTesting.value = false
    }
}
