/*
 * Renders the file-share link card and starts or stops the share server from it. The card reads
 * the port from the injected SettingsState and the running flag from FileShareState, and the
 * layout switches on that flag. While the flag is true, one link is built for each local address.
 * Its copy button fills the clipboard and reports through the snackbar callback, and its QR button
 * renders the link into image bytes in the theme's colours and hands the link and an image request
 * to the dialog callback. The stop button stops the server, clears the link-share authorizations
 * and then records the server's own running state. startServerWithFeedback reads the port from the
 * global Koin context, starts the server on the IO dispatcher and reports either outcome as a
 * message.
 */
package com.teldalor.ui.components.fileshare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.seiko.imageloader.model.ImageRequest
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import org.koin.core.context.GlobalContext
import strings.AppStrings

/**
 * The link card of the share screen: starts and stops the share server on the file-share port and,
 * while it runs, shows one link `http://<address>:<port>` per local IPv4 address with copy and QR
 * buttons.
 */
@Composable
fun FileShareLinkCardContainer(
    fileShareState: FileShareState,
    httpShareFileServer: HttpShareFileServer,
    localIpAddresses: List<String>,
    onOpenQrCodeDialog: (Pair<String, ImageRequest>) -> Unit,
    onCopyLinkSnackbar: (String) -> Unit,
) {
    val settingsState = koinInject<SettingsState>()
    // Collected as state, so a port change in settings rebuilds every link text without restarting
    // anything here.
    val port by settingsState.fileSharePort.collectAsState()
    // This flow alone picks between the links view and the start view below.
    val isRunning by fileShareState.isHttpServerRunning.collectAsState()
    // A local flag seeded once from the server itself. The stop and start handlers write it after
    // they act; the layout does not read it.
    val isRunningState = remember { mutableStateOf(httpShareFileServer.isRunning()) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Converted to ARGB ints because the QR renderer takes plain ints. They are read at
    // composition, so a theme change yields new colours for the next QR opened.
    val qrCodeColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val qrCodeBackground = MaterialTheme.colorScheme.surface.toArgb()

    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the FileShareState flow decides this branch, so the card shows links only once
            // that flow reports the server running.
            if (isRunning) {
                localIpAddresses.forEach { address ->
                    val link = "http://$address:$port"
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(link, modifier = Modifier.weight(1f))
                        // Copies exactly the link shown in this row, then asks the caller to show
                        // the copied message.
                        IconButton(onClick = {
                            clipboard.setText(AnnotatedString(link))
                            onCopyLinkSnackbar(AppStrings.ui_link_copied)
                        }) { Icon(Icons.Default.ContentCopy, contentDescription = AppStrings.ui_copy_link) }
                        // The bytes are rendered on each click from a fresh state that holds this
                        // row's link, so the QR always matches the text beside it.
                        IconButton(onClick = {
                            val bytes = qrCodeBytes(qrCodeColor, qrCodeBackground, mutableStateOf(link))
                            onOpenQrCodeDialog(link to ImageRequest(ImageRequestDataConfigurer(bytes)))
                        }) { Icon(Icons.Default.QrCode, contentDescription = AppStrings.ui_qr_code) }
                    }
                }
                // The ordering matters: authorizations are cleared and the flag updated only after
                // stopServer returns.
                OutlinedButton(onClick = {
                    scope.launch {
                        // Stopping runs off the UI thread. If stopServer throws, the exception
                        // ends the coroutine and both later steps are skipped.
                        withContext(Dispatchers.Default) { stopServer(httpShareFileServer) }
                        fileShareState.clearLinkShareRuntimeAuthorizations()
                        // Records what the server reports after the stop, not an assumed false.
                        setIsRunning(isRunningState, httpShareFileServer.isRunning())
                    }
                }) { Text(AppStrings.ui_close_service) }
            } else {
                Text(AppStrings.ui_service_not_running, style = MaterialTheme.typography.bodyMedium)
                // The start work runs in the composition's scope, so it is cancelled if the card
                // leaves composition.
                Button(onClick = {
                    scope.launch { startAndRefreshServer(httpShareFileServer, onCopyLinkSnackbar, isRunningState) }
                }) { Text(AppStrings.ui_start_service) }
            }
        }
    }
}

/**
 * Starts [server] on the file-share port off the UI thread and tells the user how it went.
 */
suspend fun startServerWithFeedback(server: HttpShareFileServer, onShowMessage: (String) -> Unit) {
    // Needs Koin to be started. The port is the settings value at the moment of the call, not a
    // value passed in by the caller.
    val port = GlobalContext.get().get<SettingsState>().fileSharePort.value
    // runCatching turns any exception thrown by start into a failed Result, so the caller only
    // ever receives a message.
    val result = withContext(Dispatchers.IO) { runCatching { server.start(port) } }
    // Example: port 8080 fills the started message with "8080". On failure the exception message
    // is used, or its toString when the message is null.
    result.onSuccess { onShowMessage(AppStrings.ui_service_started_arg0.format(port.toString())) }
        .onFailure { onShowMessage(AppStrings.ui_service_start_failed_arg0.format(it.message ?: it.toString())) }
}

/**
 * Writes the running flag that the card keeps for itself.
 */
internal fun setIsRunning(isRunningState: MutableState<Boolean>, running: Boolean) {
    isRunningState.value = running
}

/**
 * Reads the link from the state; qrCodeBytes calls this once for each render.
 */
internal fun readQrUrl(qrUrlState: MutableState<String>): String = qrUrlState.value
