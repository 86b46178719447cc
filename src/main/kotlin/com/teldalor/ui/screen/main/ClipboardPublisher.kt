/*
 * Adapts the clipboard paste bus to a function type, so each clipboard content it is invoked with
 * is published to that bus.
 */
package com.teldalor.ui.screen.main

import com.teldalor.clipboard.ClipboardContent
import com.teldalor.clipboard.ClipboardTextPasteBus

internal class ClipboardPublisher(private val receiver: ClipboardTextPasteBus) :
    (ClipboardContent) -> Unit {
    override fun invoke(content: ClipboardContent) {
        receiver.publish(content)
    }
}
