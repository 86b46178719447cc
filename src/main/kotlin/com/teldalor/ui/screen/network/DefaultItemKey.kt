/*
 * Item key function that returns null for every item it receives.
 */
package com.teldalor.ui.screen.network

object DefaultItemKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
