/*
 * Holds fixed composable lambdas, each drawing one Material icon or one Text label whose strings
 * come from AppStrings. None of them captures parameters or state, so each lambda is built once
 * when the object initializes, and the same instance can be passed on every recomposition. Several
 * entries draw identical content, so changing a label or icon may need the same edit in each copy.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import strings.AppStrings

// Shared, state-free composable lambdas used by the unified notification screen.
object `ComposableSingletons$UnifiedNotificationScreenKt` {

    /**
     * Icon content with the all-read description, which accessibility services read out.
     */
    internal val `lambda$552839523`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.DoneAll, contentDescription = AppStrings.ui_notification_loaded_all_read)
    }

    internal val `lambda$2001441932`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Checklist,
            contentDescription =
                AppStrings.ui_notification_select,
            )
    }

    /**
     * Same Refresh icon and retry description as the next lambda, so the two need to be kept in
     * step.
     */
    internal val `lambda$1516496683`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription =
                AppStrings.ui_notification_retry,
            )
    }

    internal val `lambda$1031551434`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription =
                AppStrings.ui_notification_retry,
            )
    }

    /**
     * Vertical three-dot icon, described with the shared more-actions string.
     */
    internal val `lambda$_510332816`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription =
                AppStrings.ui_more_actions,
            )
    }

    /**
     * Plain text label, identical to the later lambda that shows the same details string.
     */
    internal val `lambda$322226889`: @Composable () -> Unit = {
        Text(text = AppStrings.ui_notification_details)
    }

    /**
     * A null description marks this arrow as decorative, so screen readers skip it, and any spoken
     * label has to come from an enclosing element.
     */
    internal val `lambda$1433065001`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            )
    }

    /**
     * Trash icon, described with the generic delete string rather than a notification-specific
     * one.
     */
    internal val `lambda$_105907748`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription =
                AppStrings.ui_delete,
            )
    }

    internal val `lambda$331605051`: @Composable () -> Unit = {
        Text(text = AppStrings.ui_notification_details)
    }

    /**
     * Duplicate of the earlier back-arrow lambda, also without a content description.
     */
    internal val `lambda$1480021915`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            )
    }
}
