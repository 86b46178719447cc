package com.teldalor.ui.screen.file

internal class CopyDestinationNullLookup(private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		// No item has a content type
		items.get(index)
		// The read above still throws on an out-of-range index before null is returned.
		return null
	}
}
