/*
 * Unit tests for AppNavigator's stack rules, run with a minimal route that only records whether
 * close() was called. They check that pop never removes the sole root and closes what it does
 * remove. They check that pushSafe skips a route whose key equals the top route's key. They check
 * that pop(route) unwinds down to a route on the stack, or changes nothing when that route is
 * absent.
 */
package com.teldalor.ui.navigation

import androidx.compose.runtime.Composable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppNavigatorTest {
    /**
     * routeKey is just the name, so two separate Screen instances with one name count as the same
     * route for pushSafe.
     */
    private class Screen(val name: String) : AppScreenRoute {
        var closed = false
        override val routeKey: String get() = name

        @Composable
        override fun Content() {}

        override fun close() {
            closed = true
        }
    }

    @Test
    fun popKeepsTheRootAndClosesWhatItRemoves() {
        val root = Screen("root")
        val child = Screen("child")
        val navigator = AppNavigator(listOf(root))
        navigator.push(child)
        assertTrue(navigator.pop())
        assertTrue(child.closed)
        // Only the root is left, so pop refuses and returns false.
        assertFalse(navigator.pop())
        assertEquals(listOf(root), navigator.routes)
    }

    @Test
    fun pushSafeIgnoresTheSameRouteOnTop() {
        val navigator = AppNavigator(listOf(Screen("root")))
        navigator.pushSafe(Screen("a"))
        // A new instance with the same key "a" as the top, so it is expected to be skipped.
        navigator.pushSafe(Screen("a"))
        navigator.pushSafe(Screen("b"))
        assertEquals(listOf("root", "a", "b"), navigator.routes.map { (it as Screen).name })
    }

    @Test
    fun popUntilStopsAtTheRouteOrLeavesTheStackAlone() {
        val root = Screen("root")
        val a = Screen("a")
        val b = Screen("b")
        val navigator = AppNavigator(listOf(root))
        navigator.push(a)
        navigator.push(b)
        // This instance is not on the stack, so nothing is popped and all three routes remain.
        assertFalse(navigator.pop(Screen("elsewhere")))
        assertEquals(3, navigator.routes.size)
        assertTrue(navigator.pop(root))
        assertEquals(listOf(root), navigator.routes)
        // Unwinding to the root closes every route above it, not only the topmost.
        assertTrue(a.closed && b.closed)
    }
}
