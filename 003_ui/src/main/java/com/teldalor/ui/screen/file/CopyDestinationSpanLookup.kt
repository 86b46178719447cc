/*
 * Maps an index to its item's staggered grid span by applying the given function to items[index].
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

internal class CopyDestinationSpanLookup(private val span: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, StaggeredGridItemSpan> {
	override fun invoke(index: Int): StaggeredGridItemSpan {
		// The cast throws ClassCastException if span returns anything other than a
		// StaggeredGridItemSpan.
		return span.invoke(items.get(index)) as StaggeredGridItemSpan
	}
}
