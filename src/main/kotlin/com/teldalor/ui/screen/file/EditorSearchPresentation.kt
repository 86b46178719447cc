/*
 * Enumerates two presentation modes for search: Dialog and SupportingPane.
 */
package com.teldalor.ui.screen.file

enum class EditorSearchPresentation {
    Dialog,
    SupportingPane,
}
