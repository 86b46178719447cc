/*
 * Enumerates the transfer test operations, each pairing a display title with a warning text from
 * AppStrings.
 */
package com.teldalor.ui.screen.settings

import strings.AppStrings

/**
 * The constructor arguments are read from AppStrings once, when the enum class first initializes.
 */
internal enum class TransferTestAction(val title: String, val warning: String) {
    CopyLocalToDevices(
        title = AppStrings.ui_copy_local_files_device,
        warning = AppStrings.ui_local_directory_traversed_copy_task_created_each_selected_device
    ),
    CopyDevicesToLocal(
        title = AppStrings.ui_copy_device_files_local,
        warning = AppStrings.ui_device_directory_will_traversed_local_copy_task_will_created
    ),
    DeleteDeviceFiles(
        title = AppStrings.ui_delete_device_files,
        warning = AppStrings.ui_device_directory_will_traversed_expanded_entries_each_selected_device
    ),
    DeleteLocalTargets(
        title = AppStrings.ui_delete_local_test_target,
        warning = AppStrings.ui_test_targets_derived_device_remote_source_path_local_target
    )
}
