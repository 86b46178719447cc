/*
 * Holds three composable lambdas as fields of a singleton object, so each lambda instance is
 * created once and then reused. The first lays out the file menu items in a top-start column for a
 * preview permission value. The second renders nothing. The third runs inside a single-choice
 * segmented button row and emits one button per status option label.
 */
package com.teldalor.ui.screen.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.file.FileMenuItems

object `ComposableSingletons$LinkShareOnboardingPreviewKt` {
    internal val `lambda$-1474946279`: @Composable () -> Unit = {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The permission comes from linkSharePreviewFileItemMenuPermission(), and dismissing
            // the menu does nothing.
            val fileItemPermission = linkSharePreviewFileItemMenuPermission()
            FileMenuItems(fileItemPermission, onDismiss = {})
        }
    }

    internal val `lambda$-1615031186`: @Composable () -> Unit = {}

    internal val `lambda$671664327`: @Composable SingleChoiceSegmentedButtonRowScope.() -> Unit = {
        val options = linkSharePreviewStatusOptions()
        options.forEachIndexed { option, label ->
            SegmentedButton(
                selected = option == selectedLinkSharePreviewStatusIndex(),
                onClick = {},
                shape = SegmentedButtonDefaults.itemShape(
                    index = option,
                    count = options.size,
                ),
                label = {
                    Text(text = label)
                },
            )
        }
    }
}
