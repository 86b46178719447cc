/*
 * Shows a settings screen listing the app's update history from an injected runtime, with a back
 * button that pops the navigator. History and the selected channel are collected as Compose state,
 * so the list recomposes whenever those flows emit. A remembered selection drives the content:
 * tapping an entry sets it and dismissing clears it. Install and download run as coroutines in
 * this composition's scope.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.teldalor.openUrl
import com.teldalor.pro.di.AppUpdateRuntime
import com.teldalor.pro.domain.model.AppUpdate
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.utils.currentAppVersion
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

class AppUpdateHistoryScreen : AppScreenRoute {
	@Composable
	override fun Content() {
		val navigator = LocalAppNavigator.currentOrThrow
		val runtime = koinInject<AppUpdateRuntime>()
		val history by runtime.history.collectAsState()
		val channel by runtime.selectedChannel.collectAsState()
		// Coroutines launched here are cancelled when the screen leaves composition, so an install
		// or download started here does not outlive the screen.
		val scope = rememberCoroutineScope()
		// Kept with remember, so it survives recomposition but resets when the screen leaves
		// composition.
		val selected = remember { mutableStateOf<AppUpdate?>(null) }

		// Restarts on every channel change, cancelling any earlier run, and passes the state
		// holder itself so loadSelected can write the selection.
		LaunchedEffect(channel) { loadSelected(runtime, selected) }

		AppScaffold(
			topBar = {
				TopAppBar(
					title = { AppUpdateHistoryTitle() },
					navigationIcon = { IconButton(onClick = { navigator.pop() }) { BackIcon() } },
				)
			},
		) { padding ->
			AppUpdateHistoryContent(
				history = history,
				currentVersion = currentAppVersion(),
				selected = selected.value,
				onSelect = { selected.value = it },
				onInstall = { scope.launch { applyUpdate(runtime) } },
				onDownload = { scope.launch { downloadUpdate(runtime) } },
				onOpenUrl = ::openUrl,
				onDismiss = { selected.value = null },
				modifier =
					Modifier
						.fillMaxSize()
						.padding(padding),
			)
		}
	}
}
