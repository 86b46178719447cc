/*
 * A key function that returns null for every value it receives.
 */
package com.teldalor.ui.screen.device

object NoKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
