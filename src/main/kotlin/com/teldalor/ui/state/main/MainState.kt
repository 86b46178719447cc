package com.teldalor.ui.state.main

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppRoute
import com.teldalor.ui.navigation.AppScreenRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The main window's shell state: whether the navigation drawer is shown, how it is presented
 * (modal or side column), and the home navigator that screens are pushed onto.
 */
class MainState {
    // Shown at start: beside the content in a wide window, over it in a narrow one.
    private val _isExpandDrawer = MutableStateFlow(true)
    val isExpandDrawer: StateFlow<Boolean> = _isExpandDrawer.asStateFlow()

    private val _isModalNavigationDrawer = MutableStateFlow(false)

    /**
     * True while the drawer is shown as a modal sheet over the content.
     */
    val isModalNavigationDrawer: StateFlow<Boolean> = _isModalNavigationDrawer.asStateFlow()

    private var navigator: AppNavigator? = null

    /**
     * A screen asked for before the home navigator was bound; pushed when it binds.
     */
    private var pendingScreen: AppScreenRoute? = null

    /**
     * The route on top of the home stack, or null while no navigator is bound.
     */
    val currentRoute: AppRoute?
        get() = navigator?.routes?.lastOrNull()

    fun updateExpandDrawer(expand: Boolean) {
        _isExpandDrawer.value = expand
    }

    /**
     * Closes the drawer and everything opened over the content.
     */
    fun closeAll() {
        _isExpandDrawer.value = false
    }

    fun updateNavigationDrawerPresentation(modal: Boolean) {
        _isModalNavigationDrawer.value = modal
    }

    /**
     * Forgets the window layout once the main layout leaves the screen.
     */
    fun clearWindowWidthDp() {
        _isModalNavigationDrawer.value = false
    }

    fun bindNavigator(appNavigator: AppNavigator) {
        navigator = appNavigator
        pendingScreen?.let {
            pendingScreen = null
            pushScreen(it)
        }
    }

    /**
     * Unbinds [appNavigator] if it is the bound one; a newer binding is kept.
     */
    fun clearNavigator(appNavigator: AppNavigator) {
        if (navigator === appNavigator) navigator = null
    }

    /**
     * Pushes [route] onto the home stack. A modal drawer closes so the screen is seen.
     */
    fun pushScreen(route: AppScreenRoute) {
        val nav = navigator ?: run {
            pendingScreen = route
            return
        }
        nav.push(route)
        if (_isModalNavigationDrawer.value) closeAll()
    }

    /**
     * Opens [route] from outside the stack (the notification banner).
     */
    fun requestOpenScreen(route: AppScreenRoute) {
        pushScreen(route)
    }
}
