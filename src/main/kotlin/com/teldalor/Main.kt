/*
 * Starts the desktop app and builds its window. Before anything else it checks that no other copy
 * is running, and it ends early after handing its arguments to a running copy. Otherwise it starts
 * Koin and launches the background services in their own scope. It then opens a tray icon and a
 * 1200×800 window. The tray's exit item and the window's close button share one handler, which
 * stops that scope before exiting. The window shows a crash report, then the welcome agreement,
 * then the main content, in that order of priority; the main content also starts the app-level
 * effects and dialog hosts.
 */
package com.teldalor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.teldalor.notification.RequestNotificationDispatcher
import com.teldalor.notification.StartupPermissionReminderCoordinator
import com.teldalor.ui.components.drawer.ClipboardOpenDialogs
import com.teldalor.ui.components.drawer.DeviceDialogsHost
import com.teldalor.ui.effects.McpServerLifecycleEffect
import com.teldalor.ui.effects.UserNotificationLifecycleEffect
import com.teldalor.ui.navigator.HomeNavigator
import com.teldalor.ui.screen.main.MainScreen
import com.teldalor.ui.components.dialog.TaskCleanupFailureDialogContainer
import com.teldalor.ui.components.dialog.SftpHostKeyDialogHost
import com.teldalor.utils.calculateWindowSizeClass
import androidx.compose.foundation.layout.BoxWithConstraints
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.settings.SettingsState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.teldalor.composeapp.generated.resources.Res
import com.teldalor.composeapp.generated.resources.app_icon
import com.teldalor.composeapp.generated.resources.tray_icon
import com.teldalor.di.initKoin
import com.teldalor.ui.screen.crash.CrashScreen
import com.teldalor.ui.screen.onboarding.WelcomeAgreementScreen
import com.teldalor.ui.state.main.CrashState
import com.teldalor.utils.SettingsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import org.koin.mp.KoinPlatform
import strings.AppStrings

/**
 * The order of steps matters: the instance check comes first, so a second start that hands over
 * its arguments never starts Koin, the services or a window.
 */
fun main(args: Array<String>) {
    // A second start hands what it was given to the running app and ends.
    if (!SingleInstance.acquireOrHandOver(args.joinToString("\n"))) return
    // Koin must be running before the services read from it and before any koinInject in App or
    // MainContent resolves a dependency.
    initKoin()
    // The SupervisorJob keeps a failing child launched in this scope from cancelling the others;
    // the scope outlives every composition and ends only through close.
    val services = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    services.launch { runAppBusinessServices(KoinPlatform.getKoin()) }
    application {
        val windowState = rememberWindowState(width = 1200.dp, height = 800.dp)
        // Cancelling the services' Job first stops the background work before the Compose
        // application exits; without it those coroutines would keep running past exitApplication.
        val close = {
            services.coroutineContext[kotlinx.coroutines.Job]?.cancel()
            exitApplication()
        }
        // Activating the tray icon only un-minimizes the window; it does not create a new one.
        Tray(icon = painterResource(Res.drawable.tray_icon), tooltip = AppStrings.app_name, onAction = { windowState.isMinimized = false }) {
            Item(AppStrings.ui_exit, onClick = close)
        }
        Window(onCloseRequest = close, state = windowState, title = AppStrings.app_name, icon = painterResource(Res.drawable.app_icon)) {
            App()
        }
    }
}

/**
 * The window's content: the crash report while one is recorded, the welcome agreement until it
 * is accepted, then the main screen.
 */
@Composable
fun App() {
    TeldaLorAppTheme {
        val crashState = koinInject<CrashState>()
        val crash by crashState.screenState.collectAsState()
        // The stored flag is read once, when this composable is first remembered; after that only
        // the welcome screen's callback changes it, to true.
        var agreementAccepted by remember { mutableStateOf(SettingsUtils.isWelcomeAgreementAccepted()) }
        // Remembered, so the same screen object, with its state, survives recompositions.
        val welcome = remember { WelcomeAgreementScreen(onAccepted = { agreementAccepted = true }) }
        when {
            // A recorded crash outranks both the agreement and the main content. The `!!` is
            // needed because a delegated property cannot be smart-cast after the null check.
            crash != null -> CrashScreen(crash!!, onDismiss = crashState::dismiss)
            !agreementAccepted -> welcome.Content()
            else -> MainContent()
        }
    }
}

/**
 * The main window after the agreement: [MainScreen] (drawer, home stack, banner, drop overlays),
 * the clipboard dialogs and the task clean-up dialogs, and the app-level jobs (permission reminder
 * at start, foreground state for request notifications, the MCP server's start and stop).
 */
@Composable
private fun MainContent() {
    val notificationState = koinInject<NotificationState>()
    val settingsState = koinInject<SettingsState>()
    // Keyed on the injected instance, so the check runs once for it. The root-startup setting is
    // read at that moment and is not followed afterwards.
    LaunchedEffect(notificationState) {
        StartupPermissionReminderCoordinator.checkAtStartup(notificationState, settingsState.rootStartupRequestEnabled.value)
    }
    // Remembered so the effect gets the same handler object on every recomposition.
    UserNotificationLifecycleEffect(remember { proForegroundHandler(RequestNotificationDispatcher) })
    McpServerLifecycleEffect(koinInject())
    // BoxWithConstraints supplies maxWidth and maxHeight, so the size class is computed again
    // whenever the window is resized.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        MainScreen(
            screenType = calculateWindowSizeClass(maxWidth, maxHeight),
            homeNavigatorContent = { HomeNavigator() },
        )
    }
    ClipboardOpenDialogs()
    TaskCleanupFailureDialogContainer()
    SftpHostKeyDialogHost()
    DeviceDialogsHost()
}
