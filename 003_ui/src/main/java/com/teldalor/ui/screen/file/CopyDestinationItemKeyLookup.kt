/*
 * Maps an index to the key that the given function derives for that item.
 */
package com.teldalor.ui.screen.file

internal class CopyDestinationItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return key.invoke(items.get(index))
	}
}
