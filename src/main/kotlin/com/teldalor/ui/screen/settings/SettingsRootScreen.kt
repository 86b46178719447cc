/*
 * Builds the top-level settings list. SettingsScreen renders the rows that settingItems returns,
 * and each row's click pushes a new sub-screen onto the app navigator. The navigator is read from
 * the composition, passed to settingItems, and captured by every row's click lambda, so the rows
 * always push onto the navigator they were built with. The order of the list is the order shown on
 * screen.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import strings.AppStrings

/**
 * The settings list; each [SettingItem] row opens its sub-screen.
 */
class SettingsScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // Keyed on the navigator, so the rows and their click lambdas are rebuilt only when a
        // different navigator is provided, not on each recomposition.
        val items = remember(navigator) { settingItems(navigator) }
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { SettingsTitleText() },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) { SettingsBackIcon() }
                    },
                )
            },
        ) { padding ->
            GridList(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The id serves as both the lazy key and the test tag suffix, so ids must be
                // unique within the list. For example, the row with id "permissions" gets the tag
                // "setting-permissions".
                items(items, key = { it.id }) { item ->
                    ListItem(
                        headlineContent = { Text(item.title) },
                        supportingContent = { Text(item.subtitle) },
                        trailingContent = { ChevronRightIcon() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("setting-${item.id}")
                            .clickable(onClick = item.onClick),
                    )
                }
            }
        }
    }
}

/**
 * Eight rows, in display order. Each click constructs a new screen instance and pushes it, so no
 * screen object is shared between clicks.
 */
internal fun settingItems(navigator: AppNavigator): List<SettingItem> = listOf(
    SettingItem("appearance", AppStrings.settings_appearance_title, AppStrings.settings_appearance_description) {
        navigator.push(AppearanceSettingsScreen())
    },
    SettingItem("page", AppStrings.settings_page_title, AppStrings.settings_page_description) {
        navigator.push(PageSettingsScreen())
    },
    SettingItem("directories", AppStrings.settings_directories_title, AppStrings.settings_directories_description) {
        navigator.push(DirectoriesSettingsScreen())
    },
    SettingItem("permissions", AppStrings.ui_permissions, AppStrings.settings_permissions_description) {
        navigator.push(PermissionSettingsScreen())
    },
    SettingItem("fileShare", AppStrings.settings_file_share_title, AppStrings.settings_file_share_description) {
        navigator.push(FileShareSettingsScreen())
    },
    SettingItem("laboratory", AppStrings.settings_laboratory_title, AppStrings.settings_laboratory_description) {
        navigator.push(LaboratorySettingsScreen())
    },
    SettingItem("developer", AppStrings.settings_category_developer, AppStrings.settings_developer_description) {
        navigator.push(DeveloperSettingsScreen())
    },
    SettingItem("about", AppStrings.settings_about_software_title, AppStrings.settings_about_software_description) {
        navigator.push(AboutSoftwareScreen())
    },
)
