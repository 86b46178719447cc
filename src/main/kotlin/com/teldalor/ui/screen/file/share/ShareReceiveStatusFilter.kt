/*
 * Module-internal enum with four values; declaration order fixes ordinals from 0 for All to 3 for
 * Banned.
 */
package com.teldalor.ui.screen.file.share

internal enum class ShareReceiveStatusFilter {
    All,
    AutoConfirm,
    ConfirmEach,
    Banned
}
