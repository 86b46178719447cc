package com.teldalor.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * One element of a navigator's stack.
 */
interface AppRoute

/**
 * A screen that a navigator can show. [routeKey] tells two routes apart for [pushSafe];
 * [close] runs when the route leaves the stack.
 */
interface AppScreenRoute : AppRoute {
    val routeKey: String get() = this::class.qualifiedName ?: toString()

    @Composable
    fun Content()

    fun close() {}
}

/**
 * The screen stack of one navigation host. The list is snapshot state, so the host recomposes on
 * every push and pop.
 */
class AppNavigator(initial: List<AppRoute> = emptyList()) {
    private val stack: SnapshotStateList<AppRoute> = mutableStateListOf<AppRoute>().apply { addAll(initial) }

    val routes: List<AppRoute> get() = stack

    fun push(route: AppScreenRoute) {
        stack.add(route)
    }

    /**
     * Removes the top route unless it is the root; false when there was nothing to pop.
     */
    fun pop(): Boolean {
        if (stack.size <= 1) return false
        (stack.removeAt(stack.lastIndex) as? AppScreenRoute)?.close()
        return true
    }

    /**
     * Pops routes until [until] is on top; false, with the stack unchanged, when it is not in the stack.
     */
    fun pop(until: AppScreenRoute): Boolean {
        val index = stack.indexOfLast { it == until }
        if (index < 0) return false
        while (stack.lastIndex > index) {
            (stack.removeAt(stack.lastIndex) as? AppScreenRoute)?.close()
        }
        return true
    }

    /**
     * Puts [route] in place of the top route.
     */
    fun replaceWith(route: AppScreenRoute) {
        if (stack.isNotEmpty()) (stack.removeAt(stack.lastIndex) as? AppScreenRoute)?.close()
        stack.add(route)
    }
}

/**
 * Pushes [route] unless a route with the same key is already on top, so a double click opens one screen.
 */
fun AppNavigator.pushSafe(route: AppScreenRoute) {
    if ((routes.lastOrNull() as? AppScreenRoute)?.routeKey == route.routeKey) return
    push(route)
}

val LocalAppNavigator: ProvidableCompositionLocal<AppNavigator?> = staticCompositionLocalOf { null }

val ProvidableCompositionLocal<AppNavigator?>.currentOrThrow: AppNavigator
    @Composable get() = current ?: error("No AppNavigator is provided here")

/**
 * Payloads that can't be kept in a route (large lists, callbacks), kept here by route and dropped
 * when the navigator that held the route goes away.
 */
object AppRoutePayloadStore {
    private val payloads = mutableMapOf<AppRoute, Any>()

    @Synchronized
    fun put(route: AppRoute, payload: Any) {
        payloads[route] = payload
    }

    @Synchronized
    fun get(route: AppRoute): Any? = payloads[route]

    @Synchronized
    fun release(routes: List<AppRoute>) {
        routes.forEach { payloads.remove(it) }
    }
}
