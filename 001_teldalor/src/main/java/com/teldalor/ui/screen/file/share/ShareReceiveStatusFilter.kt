package com.teldalor.ui.screen.file.share

/**
 * Filters devices by receive confirmation behaviour or ban.
 */
private enum class ShareReceiveStatusFilter {
    All,
    AutoConfirm,
    ConfirmEach,
    Banned
}
