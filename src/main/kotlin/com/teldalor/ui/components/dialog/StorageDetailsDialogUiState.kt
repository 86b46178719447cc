/*
 * Immutable snapshot of what a storage details dialog shows for one file: its mode, loaded
 * versions and shares, page state, an optional cursor and flags. The defaults give an empty view
 * in the content state.
 */
package com.teldalor.ui.components.dialog

import com.teldalor.service.network.StorageAdvancedCapabilities
import com.teldalor.service.network.StorageAdvancedFeature
import com.teldalor.service.network.StorageFeatureAvailability
import com.teldalor.service.network.StorageShare
import com.teldalor.service.network.StorageVersion
import com.teldalor.ui.components.pagestate.PageViewState

internal data class StorageDetailsDialogUiState(
    val fileName: String,
    val mode: StorageDetailsMode,
    val serviceValidationPending: Boolean,
    val capabilities: StorageAdvancedCapabilities = StorageAdvancedCapabilities(),
    val versions: List<StorageVersion> = emptyList(),
    val shares: List<StorageShare> = emptyList(),
    val pageState: PageViewState = PageViewState.Content,
    val nextCursor: String? = null,
    val busy: Boolean = false,
    val googleDrive: Boolean = false,
) {
    /**
     * True only when validation is not pending, nothing is busy and the capability reports
     * AVAILABLE. Any other availability value yields false.
     */
    fun allows(feature: StorageAdvancedFeature): Boolean =
        !serviceValidationPending &&
            !busy &&
            capabilities.availability(feature) == StorageFeatureAvailability.AVAILABLE
}
