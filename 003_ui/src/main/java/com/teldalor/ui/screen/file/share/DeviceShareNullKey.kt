/*
 * Key function that ignores its argument and always returns null.
 */
package com.teldalor.ui.screen.file.share

object DeviceShareNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
