package com.teldalor.ui.navigator

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.main.MainState
import org.koin.compose.koinInject

/**
 * The main window's one screen stack. Its root is [HomeScreen] (the file browser); every other
 * screen is pushed on top and shown alone, sliding in. The stack is bound to [MainState] so the
 * drawer and the banner can push onto it; the system back (Esc) pops it.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun HomeNavigator() {
    val mainState = koinInject<MainState>()
    val navigator = remember { AppNavigator(listOf(HomeScreen)) }
    DisposableEffect(mainState, navigator) {
        mainState.bindNavigator(navigator)
        HomeNavigatorBindingDisposable(mainState, navigator)
    }
    val top = navigator.routes.last()
    // What a screen keeps with rememberSaveable survives while screens are pushed over it, and is
    // dropped once it leaves the stack.
    val stateHolder = rememberSaveableStateHolder()
    val stackKeys = navigator.routes.map { System.identityHashCode(it) }.toSet()
    val providedKeys = remember { mutableSetOf<Int>() }
    SideEffect {
        (providedKeys - stackKeys).forEach { stateHolder.removeState(it) }
        providedKeys.retainAll(stackKeys)
        providedKeys.addAll(stackKeys)
    }
    if (LocalNavigationEventDispatcherOwner.current != null) {
        NavigationBackHandler(
            state = rememberNavigationEventState(HomeNavigationEventInfo(top)),
            isBackEnabled = navigator.routes.size > 1,
            onBackCompleted = { navigator.pop() },
        )
    }
    CompositionLocalProvider(LocalAppNavigator provides navigator) {
        key(top) { stateHolder.SaveableStateProvider(System.identityHashCode(top)) {
            val isRoot = navigator.routes.size == 1
            val enterProgress = remember { Animatable(if (isRoot) 1f else 0f) }
            val motionScheme = MaterialTheme.motionScheme
            LaunchedEffect(Unit) { animateEnterProgress(enterProgress, motionScheme) }
            Box(
                Modifier.graphicsLayer {
                    alpha = enterProgress.value
                    translationX = (1f - enterProgress.value) * 48.dp.toPx()
                }
            ) {
                if (isRoot) {
                    `ComposableSingletons$HomeNavigatorKt`.`lambda$1118160075`(top)
                } else {
                    (top as AppScreenRoute).Content()
                }
            }
        } }
    }
}
