/*
 * A content-type function that ignores its item and always returns null.
 */
package com.teldalor.ui.screen.file

internal object CopyDestinationNoContentType : Function1<Any?, Nothing?> {
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
