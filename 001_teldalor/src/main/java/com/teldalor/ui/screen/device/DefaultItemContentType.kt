/*
 * Function object that gives every item a null content type.
 */
package com.teldalor.ui.screen.device

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
