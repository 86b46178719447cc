package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.Device
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import strings.AppStrings

class FileShareScreen : AppScreenRoute {

    // Tab label followed by the number of distinct devices (by id) in that category.
    @Composable
    private fun linkShareCategoryLabel(
        cat: FileShareLikeCategory,
        fileShareState: FileShareState,
        label: String
    ) {
        // The when covers every category with no else branch, so a new category must get a branch
        // here before this compiles.
        val deviceCount = when (cat) {
            FileShareLikeCategory.WAITING -> fileShareState.pendingLinkShareDevices.distinctBy { it.id }.size
            // Authorized devices are the map's keys, and they are also counted by id, so two
            // entries for the same id show as one.
            FileShareLikeCategory.RUNNING -> fileShareState.authorizedLinkShareDevices.keys.distinctBy { it.id }.size
            FileShareLikeCategory.REJECTED -> fileShareState.rejectedLinkShareDevices.distinctBy { it.id }.size
        }
        Text(text = "$label($deviceCount)")
    }

    @Composable
    private fun linkShareCategoryButtons(
        categoryDelegate: MutableState<FileShareLikeCategory>,
        fileShareState: FileShareState,
        scope: SingleChoiceSegmentedButtonRowScope
    ) {
        listOf(
            FileShareLikeCategory.WAITING to AppStrings.ui_wait,
            FileShareLikeCategory.RUNNING to AppStrings.ui_allow,
            FileShareLikeCategory.REJECTED to AppStrings.ui_reject
        ).forEachIndexed { index, (cat, labelString) ->
            val selected = categoryDelegate.value == cat
            val currentCat = cat
            // Segment shapes assume exactly three buttons, matching the three pairs listed above,
            // so adding or removing a category means changing that count too.
            scope.SegmentedButton(
                selected = selected,
                onClick = { categoryDelegate.value = currentCat },
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = 3
                )
            ) {
                linkShareCategoryLabel(currentCat, fileShareState, labelString)
            }
        }
    }

    @Composable
    private fun LazyGridItemScope.linkShareCategoryRow(
        categoryDelegate: MutableState<FileShareLikeCategory>,
        fileShareState: FileShareState
    ) {
        // The 16dp padding surrounds the whole button row.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.padding(16.dp)) {
            linkShareCategoryButtons(categoryDelegate, fileShareState, this)
        }
    }

    /**
     * Grid item key taken from the device id, so it stays the same while other device fields
     * change.
     */
    private fun linkShareDeviceKey(device: Device): Any = device.id

    // Makes the item span the whole row of the grid.
    private fun LazyGridItemSpanScope.otherDeviceItemSpan(columnCount: Int): GridItemSpan =
        GridItemSpan(columnCount)
}
