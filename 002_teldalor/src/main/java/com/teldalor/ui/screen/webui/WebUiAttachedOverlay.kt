/*
 * Shows a full-screen backend login overlay when the app runs attached to a web UI, and chooses
 * the backend that overlay starts with. detectWebUiAttachment fills WebUiAttachment's mode, target
 * and plaintext flag. WebUiAttachedOverlay then owns one WebUiRemoteClient for as long as it stays
 * composed. WebUiLoginContent reads WebUiAttachment's session, connection and dialog flags to
 * decide whether to hide, offer a backend switch or ask for a password. The connect and login
 * steps run in WebUiResume, which gets setter lambdas so it can update this screen's submitting
 * flag and error text.
 */
package com.teldalor.ui.screen.webui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.teldalor.TeldaLorAppTheme
import com.teldalor.service.webui.WebUiAttachment
import com.teldalor.service.webui.WebUiBrowserHttp
import com.teldalor.service.webui.WebUiMode
import com.teldalor.service.webui.WebUiRemoteClient
import com.teldalor.service.webui.WebUiRuntimeAddress
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import com.teldalor.ui.effects.OnAppResumeEffect

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import strings.AppStrings

@Composable
fun WebUiAttachedOverlay() {
    // The check comes before any remembered state, so nothing is created, resumed or closed while
    // the app is not attached.
    if (!WebUiAttachment.isAttached) return
    val scope = rememberCoroutineScope()
    // The client is keyed on the composition scope, so it is rebuilt only when that scope is, and
    // the close in the effect below always matches the client in use.
    val client = remember(scope) { WebUiRemoteClient(scope) }

    OnAppResumeEffect {
        // The resume runs in the overlay's own scope, so it is cancelled along with the overlay.
        scope.launch { WebUiResume.resumeClient(client) }
    }
    // Releases the client once the overlay leaves composition.
    LaunchedEffect(client) {
        try {
            awaitCancellation()
        } finally {
            // By the time the finally block runs, the effect's coroutine is already cancelled, so
            // a suspending close would throw at once without NonCancellable.
            withContext(NonCancellable) { client.close() }
        }
    }

    TeldaLorAppTheme { WebUiLoginContent(client) }
}

@Composable
private fun WebUiLoginContent(client: WebUiRemoteClient) {
    val scope = rememberCoroutineScope()
    val hasSession = WebUiAttachment.hasSession
    val connected = WebUiAttachment.connected
    val showLogin = WebUiAttachment.showConnectionDialog
    // Keying on showLogin refills the address, password and address error each time the dialog
    // flag changes. The address falls back from the current target's origin to the browser's
    // selected target (if not blank) to a fixed local address.
    var backendAddress by remember(showLogin) {
        mutableStateOf(
            WebUiAttachment.target?.origin
                ?: WebUiBrowserHttp.selectedTarget()?.takeIf { it.isNotBlank() }
                ?: "127.0.0.1:12043",
        )
    }
    var password by remember(showLogin) { mutableStateOf("") }
    var addressError by remember(showLogin) { mutableStateOf<String?>(null) }
    // Unlike the fields above, the login error and submitting flag are not keyed, so they survive
    // the dialog flag toggling.
    var loginError by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    // The parse is wrapped in a Result so a bad address never throws during composition, and it
    // reruns only when the typed text changes.
    val parsedBackend = remember(backendAddress) {
        runCatching { WebUiRuntimeAddress.parse(backendAddress, !WebUiBrowserHttp.isPlainHttp()) }
    }
    val currentTarget = WebUiAttachment.target
    // True when there is no target yet, when the text does not parse, or when it parses to another
    // origin. For example, with a target origin set and unparseable text, getOrNull gives null,
    // null differs from the origin, and the switch button shows.
    val backendChanged =
        currentTarget == null || parsedBackend.getOrNull()?.origin != currentTarget.origin

    // The overlay hides only when a session exists, the client is connected and no dialog is
    // requested. The state remembered above stays in composition meanwhile.
    if (hasSession && connected && !showLogin) return

    Surface(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier =
                    Modifier.widthIn(max = 420.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    AppStrings.ui_web_ui_login_title,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.semantics { heading() },
                )
                // Any edit to the address clears the password and both errors, so a password is
                // never kept across an address change.
                OutlinedTextField(
                    value = backendAddress,
                    onValueChange = {
                        backendAddress = it
                        password = ""
                        addressError = null
                        loginError = null
                    },
                    label = { Text(AppStrings.ui_web_ui_backend_address) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                    isError = addressError != null,
                    supportingText = addressError?.let { message -> { Text(message) } },
                )
                // The expired-session notice shows in both the switch branch and the password
                // branch.
                if (WebUiAttachment.stale) {
                    Text(
                        AppStrings.ui_web_ui_session_expired,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The warning needs a successful parse that reports plaintext; a failed parse
                // shows nothing here.
                if (parsedBackend.getOrNull()?.plaintext == true) {
                    Text(
                        AppStrings.ui_web_ui_login_http_warning,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The switch and password branches never show together; logging in needs an
                // address that resolves to the current target's origin.
                if (backendChanged) {
                    Text(AppStrings.ui_web_ui_runtime_switch_note)
                    Button(
                        onClick = {
                            scope.launch {
                                // The whole Result is passed on, failures included, so
                                // connectTarget handles a bad address through setAddressError.
                                WebUiResume.connectTarget(
                                    client = client,
                                    parsed = parsedBackend,
                                    setSubmitting = { submitting = it },
                                    setAddressError = { addressError = it },
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                    ) { Text(AppStrings.ui_web_ui_login_continue) }
                } else {
                    PasswordOutlinedTextField(
                        value = password,
                        onValueChange = {
                            password = it
                            loginError = null
                        },
                        label = { Text(AppStrings.settings_security_access_password) },
                        modifier = Modifier.fillMaxWidth(),
                        isError = loginError != null,
                        supportingText = loginError?.let { message -> { Text(message) } },
                    )
                    Button(
                        onClick = {
                            if (!submitting) {
                                // Set before the launch, so a second tap before the login starts
                                // finds the flag already up.
                                submitting = true
                                scope.launch {
                                    // The password is read at tap time; later edits do not change
                                    // the attempt already launched.
                                    WebUiResume.submitLogin(
                                        client = client,
                                        setSubmitting = { submitting = it },
                                        setLoginError = { loginError = it },
                                        password = password,
                                    )
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting && password.isNotBlank(),
                    ) {
                        // While submitting, the spinner sits beside the label, and the button
                        // stays disabled by its enabled flag.
                        if (submitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp).padding(end = 8.dp),
                                strokeWidth = 2.dp,
                            )
                        }
                        Text(AppStrings.ui_web_ui_login_submit)
                    }
                }
            }
        }
    }
}

internal suspend fun detectWebUiAttachment() {
    // The mode is set before the target, so anything reading WebUiAttachment sees the attached
    // mode even if parsing fails.
    WebUiAttachment.mode = WebUiMode.Attached
    val selectedOrigin = WebUiBrowserHttp.selectedTarget()?.takeIf { it.isNotBlank() }
    // A non-blank selected target wins. Only without one is the bootstrap probe awaited; it picks
    // the browser's own origin, or the fixed local address if the probe fails.
    val origin =
        selectedOrigin
            ?: if (WebUiBrowserHttp.probeBootstrap()) WebUiBrowserHttp.origin() else "127.0.0.1:12043"
    // A parse failure leaves the target null, which makes the login screen treat the backend as
    // changed.
    WebUiAttachment.target =
        kotlin.runCatching { WebUiRuntimeAddress.parse(origin, !WebUiBrowserHttp.isPlainHttp()) }.getOrNull()
    // With no target, plaintext HTTP is recorded as false.
    WebUiAttachment.plaintextHttp = WebUiAttachment.target?.plaintext ?: false
}
