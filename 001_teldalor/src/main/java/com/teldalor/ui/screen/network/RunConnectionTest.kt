/*
 * Checks whether a network configuration is reachable by listing one path on Dispatchers.Default,
 * then reports success or the failure reason in a snackbar. isTesting is true for the whole run.
 * The finally block disconnects the network first and only then resets isTesting.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkAccess
import com.teldalor.ui.components.showLatestSnackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.AppStrings

internal suspend fun runConnectionTest(testNetwork: Network, snackbarHostState: SnackbarHostState, isTesting: MutableState<Boolean>) {
    isTesting.value = true
    try {
        val rootPaths = testNetwork.rootPaths
        // With no root paths, the listing falls back to the network's path separator as the path.
        val testPath = rootPaths.firstOrNull()?.path ?: testNetwork.pathSeparator
        // The cast requires the Network to also implement NetworkAccess; if it does not, the
        // exception goes to the catch block below.
        val result = withContext(Dispatchers.Default) { (testNetwork as NetworkAccess).getList(testPath) }
        val message = if (result.isSuccess) {
            AppStrings.ui_connection_successful
        } else {
            // A missing or blank message falls back to the plain failure text instead of
            // formatting an empty reason.
            val reason = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
            reason?.let { AppStrings.ui_connection_failed_arg0.format(it) } ?: AppStrings.ui_connection_failed
        }
        showLatestSnackbar(snackbarHostState, message)
    } catch (e: Throwable) {
        // Unlike a failed Result, a thrown error is also checked for both spellings of the fetch
        // error, matched case-insensitively.
        val reason = e.message?.takeIf { it.isNotBlank() }
        // A fetch failure means the target service could not be reached at all
        val message = if (reason?.contains("Fail to fetch", ignoreCase = true) == true ||
            reason?.contains("Failed to fetch", ignoreCase = true) == true
        ) {
            AppStrings.ui_connection_failed_browser_cannot_access_target_service_check_endpoint
        } else {
            reason?.let { AppStrings.ui_connection_failed_arg0.format(it) } ?: AppStrings.ui_connection_failed
        }
        showLatestSnackbar(snackbarHostState, message)
    } finally {
        testNetwork.disconnect()
        isTesting.value = false
    }
}
