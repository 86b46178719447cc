/*
 * Enumerates four task cleanup dialog kinds: Failure, Busy, Residual and None.
 */
package com.teldalor.ui.components.dialog

internal enum class TaskCleanupDialogKind {
    Failure,
    Busy,
    Residual,
    None,
}
