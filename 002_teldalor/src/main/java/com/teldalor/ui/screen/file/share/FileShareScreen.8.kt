package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldalor.R
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareType

class FileShareScreen : AppScreenRoute {
    // Chips for hiding the file and, for link shares only, allowing uploads.
    // Nothing is shown until sharing is ready or when the system share sheet is used.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun FileShareChips(
        isFileShareReady: Boolean,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        fileShareType: MutableState<FileShareType>,
        modifier: Modifier = Modifier
    ) {
        // This condition guards the whole Row, not just its first child. When sharing is not ready
        // or the type is SYSTEM, no layout is emitted and the modifier is never applied.
        if (isFileShareReady && fileShareType.value != FileShareType.SYSTEM)
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hide chip appears for every non-SYSTEM type. Its icon follows the current
                // state, showing visibility_off while hidden. The icon has a null description
                // because the label text already names the chip.
                FilterChip(
                    selected = isHideFile.value,
                    onClick = { isHideFile.value = !isHideFile.value },
                    label = { Text(stringResource(id = R.string.share_hide_file_label)) },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(
                                if (isHideFile.value) R.drawable.visibility_off_24px
                                else R.drawable.visibility_24px
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(FilterChipDefaults.IconSize)
                        )
                    },
                    shape = RoundedCornerShape(50)
                )
                // The upload chip appears only for LINK, but this function never resets
                // isAllowUpload when the type changes. An earlier choice therefore survives
                // switching to another type and back.
                if (fileShareType.value == FileShareType.LINK) FilterChip(
                    selected = isAllowUpload.value,
                    onClick = { isAllowUpload.value = !isAllowUpload.value },
                    label = { Text(stringResource(id = R.string.share_allow_upload)) },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(
                                if (isAllowUpload.value) R.drawable.upload_24px
                                else R.drawable.upload_off_24px
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(FilterChipDefaults.IconSize)
                        )
                    },
                    shape = RoundedCornerShape(50)
                )
            }
    }
}
