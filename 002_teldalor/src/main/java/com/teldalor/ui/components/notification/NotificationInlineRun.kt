/*
 * Models a notification's inline content as runs, where a Text run holds a list of segments and an
 * Image run holds one image segment.
 */
package com.teldalor.ui.components.notification

import com.teldalor.notification.NotificationInlineSegment

private sealed interface NotificationInlineRun {
    data class Text(
        val segments: List<NotificationInlineSegment>
    ) : NotificationInlineRun

    data class Image(
        val image: NotificationInlineSegment.Image
    ) : NotificationInlineRun
}
