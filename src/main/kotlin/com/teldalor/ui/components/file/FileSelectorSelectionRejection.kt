/*
 * Gives why an entry cannot be selected: a wrapped constraint violation, or a disallowed category.
 */
package com.teldalor.ui.components.file

import androidx.compose.runtime.Immutable

sealed interface FileSelectorSelectionRejection {
    @Immutable
    data class Constraint(
        val violation: FileSelectorConstraintViolation
    ) : FileSelectorSelectionRejection
    data object CategoryNotAllowed : FileSelectorSelectionRejection
}
