/*
 * Full-screen crash report with the title on top and the buttons below. The report text fills the
 * height between them and scrolls both ways in monospace. Copying runs in a coroutine and reports
 * its outcome in this screen's snackbar, while dismissal is left to the caller.
 */
package com.teldalor.ui.screen.crash

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.state.main.CrashScreenState
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * Shows the report of a recorded crash, which can be copied, until it is dismissed.
 */
@Composable
fun CrashScreen(state: CrashScreenState, onDismiss: () -> Unit) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    AppScaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(AppStrings.ui_crash_title, style = MaterialTheme.typography.headlineSmall)
            // The weight gives the report all the height the title and buttons leave. Horizontal
            // scroll lets the text measure at full width, so long lines are not wrapped.
            Text(
                state.reportText,
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The copy is launched in the composition's scope, so leaving the screen cancels a
                // copy or snackbar that is still running.
                Button(onClick = { scope.launch { copyReportAndShowResult(state, snackbarHostState) } }) {
                    Text(AppStrings.ui_crash_copy_report)
                }
                // Dismiss only calls back; hiding the screen is the caller's job.
                OutlinedButton(onClick = onDismiss) { Text(AppStrings.ui_crash_dismiss) }
            }
        }
    }
}
