/*
 * Module-internal enum with three values; declaration order sets ordinals, starting at 0 for All.
 */
package com.teldalor.ui.screen.file.share

internal enum class ShareReceivePathFilter {
    All,
    Configured,
    Missing
}
