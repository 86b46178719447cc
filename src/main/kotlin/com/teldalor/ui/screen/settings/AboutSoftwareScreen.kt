/*
 * Renders the about-software route: a scaffold whose top bar pops the navigator and whose body
 * shows the app version, a log-capture toggle and the update status. Settings and update state
 * come from Koin-injected objects and are read as Compose state, so the body recomposes whenever
 * either flow emits. Update checks run in a coroutine scope owned by this composition.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.teldalor.pro.di.AppUpdateRuntime
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.currentAppVersion
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

class AboutSoftwareScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val settingsState: SettingsState = koinInject()
        // Each new value from this flow recomposes the body, so the toggle reflects the latest
        // setting.
        val autoCaptureLogs by settingsState.autoCaptureLogs.collectAsState()
        val appUpdateRuntime: AppUpdateRuntime = koinInject()
        val update by appUpdateRuntime.snapshot.collectAsState()
        // Leaving the composition cancels this scope, along with any update check it started.
        val scope = rememberCoroutineScope()

        // The padding the scaffold reports is applied to the body below, which keeps the content
        // clear of the top bar.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { noProAboutSoftwareScreenTitle() },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            noProAboutSoftwareScreenIcon()
                        }
                    },
                )
            },
        ) { paddingValues ->
            LocalAboutSoftwareContent(
                version = currentAppVersion(),
                autoCaptureLogs = autoCaptureLogs,
                onAutoCaptureLogsChanged = settingsState::setAutoCaptureLogs,
                update = update,
                onCheckUpdates = { scope.launch { checkForUpdate(appUpdateRuntime) } },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            )
        }
    }
}
