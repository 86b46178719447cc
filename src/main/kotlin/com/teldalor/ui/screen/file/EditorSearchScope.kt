/*
 * Lists three search scopes, visible only inside this module.
 */
package com.teldalor.ui.screen.file

internal enum class EditorSearchScope {
    CurrentPage,
    Selection,
    WholeFile,
}
