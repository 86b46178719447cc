package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.state.file.FileOperation
import com.teldalor.ui.state.file.FileOperationType

/**
 * The answer chips of one clashing item: overwrite, skip, keep both.
 */
@Composable
internal fun FileOperationChips(
    file: FileOperation,
    onOperationTypeChange: (FileOperation, FileOperationType) -> Unit
) {
        // One chip per FileOperationType entry, so adding an enum value adds a chip here and needs
        // a branch in both label whens.
        FileOperationType.entries.forEach { type ->
            val isSelected = file.type == type
            FilterChip(
                selected = isSelected,
                onClick = remember(onOperationTypeChange, file, type) { { onOperationTypeChange(file, type) } },
                label = { FileOperationChipLabel(file, type) }
            )
            // The spacer follows every chip, including the last, leaving 8dp trailing space.
            Spacer(modifier = Modifier.width(8.dp))
        }
    }
