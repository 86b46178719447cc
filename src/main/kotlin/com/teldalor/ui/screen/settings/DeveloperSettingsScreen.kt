/*
 * Draws the developer settings screen as a navigation route: a scaffold whose top bar has a title
 * and a back button, and a grid list of two entries that can be tapped. The navigator is read once
 * from a composition local. The back button pops the current route, and each entry pushes a new
 * screen instance, one for transfer scenarios and one for application data cleanup. The screen
 * keeps no state of its own, so each recomposition rebuilds the same list from the shared strings.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import strings.AppStrings

/**
 * The class has no fields, so each new instance pushed onto the stack starts the same and nothing
 * carries over between visits.
 */
class DeveloperSettingsScreen : AppScreenRoute {
    /**
     * The opt-in is required because Material3 marks TopAppBar as experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // The click lambdas below capture this navigator, so every pop and push goes through the
        // navigator in scope when the screen was composed.
        val navigator = LocalAppNavigator.currentOrThrow

        // The content lambda gets the scaffold padding, and the list applies it so the first row
        // is not hidden under the top bar.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.settings_category_developer) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            // The auto-mirrored arrow flips in right-to-left layouts, and the
                            // description is given because the button shows no text.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = AppStrings.cd_navigate_back,
                            )
                        }
                    }
                )
            }
        ) { padding ->
            GridList(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // This row opens the transfer scenarios screen, and clicking anywhere on its full
                // width triggers the push.
                item {
                    // The trailing arrow has a null description because it is decorative and the
                    // headline already names the row.
                    ListItem(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { navigator.push(TransferTestScreen()) },
                        headlineContent = {
                            Text(AppStrings.dev_transfer_scenarios)
                        },
                        supportingContent = {
                            Text(AppStrings.dev_transfer_scenarios_description)
                        },
                        trailingContent = {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = null,
                            )
                        }
                    )
                }
                // This row opens the application data cleanup screen, pushing a new instance on
                // each tap.
                item {
                    // Only this row has a leading icon; otherwise it has the same headline,
                    // supporting text and trailing arrow layout as the row above.
                    ListItem(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { navigator.push(ApplicationDataCleanupScreen()) },
                        leadingContent = {
                            Icon(
                                imageVector = Icons.Default.CleaningServices,
                                contentDescription = null,
                            )
                        },
                        headlineContent = {
                            Text(AppStrings.app_data_cleanup_title)
                        },
                        supportingContent = {
                            Text(AppStrings.app_data_cleanup_description)
                        },
                        trailingContent = {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = null,
                            )
                        }
                    )
                }
            }
        }
    }
}
