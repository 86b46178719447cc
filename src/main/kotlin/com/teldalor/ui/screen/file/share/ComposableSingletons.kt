/*
 * Holds reusable Compose slot contents for the file-sharing screen as top-level lambda values, so
 * each label or icon comes from one shared function instance instead of a new lambda at every call
 * site. Labels show localized text from AppStrings, and icons use Material icons. The preview
 * sheet wraps its no-op callbacks in remember so they keep the same identity across
 * recompositions.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.teldalor.data.main.device.DeviceType
import com.teldalor.service.data.SocketDevice

import strings.AppStrings

internal val shareLabel: @Composable () -> Unit = { Text(AppStrings.ui_share) }

/**
 * Uses the auto-mirrored arrow, which flips direction in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
}

/**
 * A null contentDescription marks the icon as decorative, so screen readers skip it.
 */
internal val addIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = null) }

internal val batchOperationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Checklist, contentDescription = AppStrings.ui_batch_operation)
}

/**
 * Same icon and description as removeSharedFilesIcon, but kept as a separate value.
 */
internal val batchRemoveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_remove_shared_files)
}

internal val hiddenFilesLabel: @Composable () -> Unit = { Text(AppStrings.ui_hidden_files) }

internal val allowUploadLabel: @Composable () -> Unit = { Text(AppStrings.ui_allow_upload) }

internal val removeSharedFilesIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_remove_shared_files)
}

internal val exitSelectionIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = AppStrings.ui_exit_device_selection)
}

/**
 * The RowScope receiver lets this lambda fill slots typed RowScope.() -> Unit, which the plain ()
 * -> Unit labels cannot fill.
 */
internal val sendLabel: @Composable RowScope.() -> Unit = { Text(AppStrings.ui_send) }

internal val cancelIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = AppStrings.ui_cancel)
}

// Device selection sheet with a single sample device and no-op callbacks
internal val deviceSheetPreview: @Composable () -> Unit = {
    DeviceShareSelectionSheet(
        listOf(SocketDevice("preview", "TeldaLor", "/", deviceType = DeviceType.JVM)),
        emptyMap(),
        emptyMap(),
        setOf("preview"),
        true,
        remember { { _: String -> } },
        remember { {} },
        remember { { _: String -> } },
        remember { {} },
        remember { {} },
    )
}

/**
 * Decorative like addIcon, because its contentDescription is null.
 */
internal val infoIcon: @Composable () -> Unit = { Icon(Icons.Default.Info, contentDescription = null) }

internal val doneIcon: @Composable () -> Unit = { Icon(Icons.Default.Done, contentDescription = null) }
