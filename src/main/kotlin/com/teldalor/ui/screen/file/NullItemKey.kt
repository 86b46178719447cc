/*
 * A key function that returns null for every item it is given.
 */
package com.teldalor.ui.screen.file

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
