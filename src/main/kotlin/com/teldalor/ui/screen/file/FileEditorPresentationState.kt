/*
 * Holds editor view flags as Compose snapshot state. The line-number and wrap settings are read
 * once through readBoolean at construction and written back through writeBoolean on each toggle;
 * the other flags live only in memory.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Presentation-only editor toggles.
 */
@Stable
class FileEditorPresentationState(
    readBoolean: (String, Boolean) -> Boolean = { _, default -> default },
    private val writeBoolean: (String, Boolean) -> Unit = { _, _ -> }
) {
    // The setter is private, so only toggleSearch and dismissSearch change this flag.
    var searchExpanded by mutableStateOf(false)
        private set
    var showEncodingDialog by mutableStateOf(false)
    var showNewlineDialog by mutableStateOf(false)
    // True is passed as the fallback, so with the default readBoolean line numbers start on.
    var showLineNumbers by mutableStateOf(
        readBoolean("settings.editor.showLineNumbers", true)
    )
        private set
    var automaticWrap by mutableStateOf(
        readBoolean("settings.editor.automaticWrap", true)
    )
        private set
    var showInvisibleCharacters by mutableStateOf(false)

    fun toggleSearch() {
        searchExpanded = !searchExpanded
    }

    fun dismissSearch() {
        searchExpanded = false
    }

    fun toggleShowLineNumbers() {
        // The flag flips before it is written, so the stored key matches the value now shown.
        showLineNumbers = !showLineNumbers
        writeBoolean("settings.editor.showLineNumbers", showLineNumbers)
    }

    fun toggleAutomaticWrap() {
        automaticWrap = !automaticWrap
        writeBoolean("settings.editor.automaticWrap", automaticWrap)
    }
}
