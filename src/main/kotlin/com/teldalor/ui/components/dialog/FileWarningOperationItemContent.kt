/*
 * Renders one entry of a lazily built file-warning list: the operation's source card, a down
 * arrow, its destination card, then chips that pass a chosen operation type to
 * onOperationTypeChange. The list index selects the entry from items. Comparing that index with
 * the size of fileOperations decides whether a divider follows the entry.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.ui.state.file.FileOperation
import com.teldalor.ui.state.file.FileOperationType

class FileWarningOperationItemContent(
    private val items: List<Any>,
    private val fileOperations: List<FileOperation>,
    private val onOperationTypeChange: (FileOperation, FileOperationType) -> Unit
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a FileOperation, so items must hold
        // FileOperation at every index the list renders.
        val fileOperation = items[index] as FileOperation

        Column {
            Column(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                OutlinedCard {
                    FileWarningSourceCard(fileOperation)
                }
                Spacer(modifier = Modifier.height(4.dp))
                Icon(
                    modifier = Modifier.size(32.dp),
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null
                )
                Spacer(modifier = Modifier.height(4.dp))
                OutlinedCard {
                    FileWarningDestinationCard(fileOperation)
                }
            }
            FlowRow {
                FileOperationChips(fileOperation, onOperationTypeChange)
            }
            // Adds 8 dp below the chips only when the source or the destination is a directory.
            if (fileOperation.dest.isDirectory || fileOperation.src.isDirectory) {
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
        // The divider is emitted after the outer Column and is checked against fileOperations
        // rather than items. For example, with three operations, indexes 0 and 1 get a divider and
        // index 2 does not.
        if (index < fileOperations.size - 1) HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))

    }
}
