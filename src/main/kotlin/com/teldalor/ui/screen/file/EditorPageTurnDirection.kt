package com.teldalor.ui.screen.file

/** Direction in which a pull gesture turns the page. */
enum class EditorPageTurnDirection {
    /**
     * The tracker treats negative scroll deltas as reversing a pending Previous turn.
     */
    Previous,
    Next
}
