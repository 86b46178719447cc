/*
 * Defines composable lambdas that each draw one Material icon or Text for notification screen
 * slots, with labels from AppStrings. Keeping them as top-level vals gives callers a single lambda
 * instance to pass as a slot argument. Only retryIcon and backIcon are internal; the others stay
 * private to this file.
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

private val allReadIcon: @Composable () -> Unit = {
    Icon(Icons.Default.DoneAll, contentDescription = AppStrings.ui_notification_loaded_all_read)
}
private val selectIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Checklist, contentDescription = AppStrings.ui_notification_select)
}
/**
 * Internal so other files in the module can reuse it; retryActionIcon draws the same Refresh icon
 * and label privately.
 */
internal val retryIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = AppStrings.ui_notification_retry)
}
private val retryActionIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = AppStrings.ui_notification_retry)
}
private val moreActionsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = AppStrings.ui_more_actions)
}
private val detailsText: @Composable () -> Unit = {
    Text(AppStrings.ui_notification_details)
}
/**
 * A null content description leaves the arrow unlabeled for accessibility services, so any label
 * must come from the enclosing button.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
private val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete)
}
private val detailsTextSecond: @Composable () -> Unit = {
    Text(AppStrings.ui_notification_details)
}
private val backIconSecond: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
