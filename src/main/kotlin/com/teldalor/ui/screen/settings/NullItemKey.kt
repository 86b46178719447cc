/*
 * Key lambda that ignores its item and always returns null.
 */
package com.teldalor.ui.screen.settings

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
