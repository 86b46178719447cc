package com.teldalor.ui.screen.main

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.teldalor.ui.state.file.FileDropSessionRegistry

/**
 * Cancel active file drag on Escape.
 *
 * Ends only while [FileDropSessionRegistry.session] is set; otherwise the key is not consumed.
 */
internal object EscapeKeyDropCancel : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press ends the session once rather than again on key up.
        val isEscapeDown = Key.Escape == event.key && KeyEventType.KeyDown == event.type
        if (!isEscapeDown) return false
        // With no session set the key returns false, leaving Escape to other handlers.
        if (FileDropSessionRegistry.session.value == null) return false
        FileDropSessionRegistry.end()
        return true
    }
}
