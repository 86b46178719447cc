/*
 * Tests a network connection and reports the outcome in a snackbar, keeping isTesting true for the
 * whole run. The test runs on Dispatchers.Default against the first root path. A successful test
 * also triggers content.inspect(). Failed results and thrown errors both become a failure message.
 * The finally block disconnects and clears the flag on every path.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.network.Network
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.screen.network.form.StorageContentFormState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.AppStrings

suspend fun runNetworkTest(
    testNetwork: Network,
    content: StorageContentFormState,
    snackbarHostState: SnackbarHostState,
    isTesting: MutableState<Boolean>,
) {
    isTesting.value = true
    try {
        // With no configured root paths, the path separator itself is used as the root to test.
        val rootPath = testNetwork.rootPaths.firstOrNull()?.path ?: testNetwork.pathSeparator
        val result = withContext(Dispatchers.Default) {
            testNetwork.testConnection(rootPath)
        }

        if (result.isSuccess) {
            content.inspect()
        }

        snackbarHostState.showLatestSnackbar(
            if (result.isSuccess) {
                AppStrings.ui_connection_successful
            } else {
                // A missing or blank error message, or a null format result, falls back to the
                // plain failure text.
                result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                    ?.let { AppStrings.ui_connection_failed_arg0.format(it) ?: AppStrings.ui_connection_failed }
                    ?: AppStrings.ui_connection_failed
            }
        )
    } catch (t: Throwable) {
        val raw = t.message?.takeIf { it.isNotBlank() }
        val message = when {
            // Messages mentioning a failed fetch get a dedicated text instead of the raw message.
            raw?.contains("Fail to fetch", ignoreCase = true) == true ||
                raw?.contains("Failed to fetch", ignoreCase = true) == true -> {
                AppStrings.ui_connection_failed_browser_cannot_access_target_service_check_endpoint
            }
            raw != null -> AppStrings.ui_connection_failed_arg0.format(raw) ?: AppStrings.ui_connection_failed
            else -> AppStrings.ui_connection_failed
        }

        snackbarHostState.showLatestSnackbar(message)
    } finally {
        // Runs also when inspect or the snackbar throws.
        testNetwork.disconnect()
        isTesting.value = false
    }
}
