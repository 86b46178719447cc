/*
 * Turns a per-notification content type function into one that is looked up by list index.
 */
package com.teldalor.ui.screen.main

private class TimelineItemContentType(
    private val contentType: (TimelineNotification) -> Any?,
    private val items: List<TimelineNotification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
