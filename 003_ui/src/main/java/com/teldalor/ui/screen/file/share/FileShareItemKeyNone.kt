/*
 * A key function that returns null for every item, so no explicit key is given.
 */
package com.teldalor.ui.screen.file.share

private object FileShareItemKeyNone : (Any) -> (Any?) {
    override fun invoke(item: Any): Any? = null
}
