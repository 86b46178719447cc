/*
 * Lists four transfer test operations for the settings screen. Each constant carries a title and a
 * warning string, both taken from AppStrings, so a caller can show the label and its caution for
 * whichever operation is picked.
 */
package com.teldalor.ui.screen.settings

import strings.AppStrings

internal enum class TransferTestAction(val title: String, val warning: String) {
    CopyLocalToDevices(
        AppStrings.ui_copy_local_files_device,
        AppStrings.ui_local_directory_traversed_copy_task_created_each_selected_device
    ),
    CopyDevicesToLocal(
        AppStrings.ui_copy_device_files_local,
        AppStrings.ui_device_directory_will_traversed_local_copy_task_will_created
    ),
    DeleteDeviceFiles(
        AppStrings.ui_delete_device_files,
        AppStrings.ui_device_directory_will_traversed_expanded_entries_each_selected_device
    ),
    DeleteLocalTargets(
        AppStrings.ui_delete_local_test_target,
        AppStrings.ui_test_targets_derived_device_remote_source_path_local_target
    )
}
