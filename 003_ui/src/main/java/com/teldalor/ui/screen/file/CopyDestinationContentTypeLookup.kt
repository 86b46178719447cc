/*
 * Maps an index to its item's content type by applying the given function to items[index].
 */
package com.teldalor.ui.screen.file

internal class CopyDestinationContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return contentType.invoke(items.get(index))
	}
}
