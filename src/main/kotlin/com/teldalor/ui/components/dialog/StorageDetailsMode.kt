/*
 * Selects whether the storage details dialog shows versions or sharing.
 */
package com.teldalor.ui.components.dialog

internal enum class StorageDetailsMode {
    Versions,
    Sharing,
}
