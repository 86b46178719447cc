/*
 * Holds fixed composable content for the device permissions screen: a heading title, a create-new
 * label, icons for back, search, add, folder, edit and delete, and a preview that draws
 * DevicePermissionsPage with sample data. Each lambda is a val in an object, so every use shares
 * one instance instead of building a new lambda per composition. Only the preview keeps state, a
 * remembered SnackbarHostState.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.teldalor.db.DevicePermission

import strings.AppStrings

// Shared composable lambdas used by the device permissions screen.
internal object `ComposableSingletons$DevicePermissionsScreenKt` {

    /**
     * The heading semantics let accessibility services treat this title as a heading, not as plain
     * text.
     */
    internal val `lambda$_677654536`: @Composable () -> Unit = {
        Text(
                text = AppStrings.ui_permissions,
                modifier = Modifier.semantics { heading() }
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it still points toward the
     * previous screen.
     */
    internal val `lambda$_1905313640`: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = AppStrings.ui_return
        )
    }

    internal val `lambda$2072063365`: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Search,
                contentDescription = AppStrings.ui_search
        )
    }

    internal val `lambda$_753637187`: @Composable () -> Unit = {
        Text(text = AppStrings.ui_create_new_action)
    }

    /**
     * With a null content description, screen readers skip this icon, so its meaning must come
     * from nearby text.
     */
    internal val `lambda$_1803009188`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }

    /**
     * The folder icon is decorative, with no description, and is tinted onSurfaceVariant to keep
     * it visually secondary.
     */
    internal val `lambda$_1184190374`: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Folder,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$_1422499939`: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = AppStrings.ui_edit
        )
    }

    /**
     * The error-color tint marks delete as a destructive action, set apart from the edit icon.
     */
    internal val `lambda$556774292`: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = AppStrings.ui_delete,
                tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * remember keeps one SnackbarHostState across recompositions; all callbacks are empty, so
     * clicks in the preview change nothing.
     */
    internal val `lambda$_1581607601`: @Composable () -> Unit = {
        val snackbarHostState: SnackbarHostState = remember { SnackbarHostState() }
        DevicePermissionsPage(
            permissions = previewPermissions,
            emptyMessage = AppStrings.ui_no_available_permissions_configured,
            snackbarHostState = snackbarHostState,
            onBackClick = { },
            onAddClick = { },
            onPermissionClick = { it: DevicePermission -> },
            onEditPermission = { it: DevicePermission -> },
            onDeletePermission = { it: DevicePermission -> },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
