/*
 * Applies key to the item at index, so an out-of-range index throws IndexOutOfBoundsException.
 */
package com.teldalor.ui.screen.file

internal class CopyDestinationKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return key.invoke(items.get(index))
	}
}
