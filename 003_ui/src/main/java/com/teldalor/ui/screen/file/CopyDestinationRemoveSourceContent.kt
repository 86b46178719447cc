/*
 * Composable content for a source file's remove button. It draws an IconButton that hands the
 * captured snapshot to onRemoveSource. Its test tag is built from the source's connection binding
 * and the file path, so each source file gets a distinct tag.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyFileSnapshot

internal class CopyDestinationRemoveSourceContent(private val busy: Boolean, private val accepted: List<CopyDestination>, private val source: CopyFileSnapshot, private val file: FileSimpleInfo, private val onRemoveSource: (CopyFileSnapshot) -> Unit) : @Composable (Composer, Int) -> Unit {
	@Composable
	override fun invoke(composer: Composer, changed: Int) {
		// Removal is allowed only when not busy and no destination has been accepted yet, so a
		// single accepted destination disables the button.
		val canRemoveSource = !busy && accepted.isEmpty()
		IconButton(onClick = { onRemoveSource(source) }, modifier = Modifier.testTag("copy-remove-source:${source.endpoint.connectionBinding}:${file.path}"), enabled = canRemoveSource, content = `ComposableSingletons$CopyDestinationScreenKt`.`lambda$698425934`)
	}
}
