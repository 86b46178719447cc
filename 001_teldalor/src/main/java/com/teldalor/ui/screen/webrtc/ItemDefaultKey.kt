/*
 * A key function that returns null for every item it is given.
 */
package com.teldalor.ui.screen.webrtc

object ItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
