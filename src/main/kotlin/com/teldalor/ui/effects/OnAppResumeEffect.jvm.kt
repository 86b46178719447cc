/*
 * Runs onResume when a window becomes active after none was, by listening for activeWindow changes
 * on AWT's current focus manager; the listener is added once and removed on dispose.
 */
package com.teldalor.ui.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

import java.awt.KeyboardFocusManager
import java.beans.PropertyChangeListener

@Composable
fun OnAppResumeEffect(
    onResume: () -> Unit,
) {
    // Lets the once-registered listener call the newest callback without re-registering.
    val latestOnResume by rememberUpdatedState(onResume)

    DisposableEffect(Unit) {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val activeWindowListener = java.beans.PropertyChangeListener { event ->
            if (event.propertyName != "activeWindow") {
                return@PropertyChangeListener
            }

            // Only a change from null to a window counts; a change straight from one window to
            // another does not.
            val wasInactive = event.oldValue == null
            val isNowActive = event.newValue != null
            if (isNowActive && wasInactive) {
                latestOnResume()
            }
        }

        focusManager.addPropertyChangeListener(activeWindowListener)

        onDispose {
            focusManager.removePropertyChangeListener(activeWindowListener)
        }
    }
}
