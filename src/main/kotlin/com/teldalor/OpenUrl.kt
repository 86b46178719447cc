package com.teldalor

import java.awt.Desktop
import java.net.URI

/**
 * Opens [url] in the system browser; does nothing where the desktop offers no browser.
 */
fun openUrl(url: String) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }
}
