/*
 * Pushes the editor screen for the item and passes the permission's write flag to it; with a null
 * navigator nothing happens.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.ui.navigation.AppNavigator

internal class OpenFileEditorAction(
    private val navigator: AppNavigator?,
    private val item: FileSimpleInfo,
    private val menuPermission: DiskMenuPermission
) : () -> Unit {
    override fun invoke() {
        navigator?.push(FileEditorScreen(item, menuPermission.write))
    }
}
