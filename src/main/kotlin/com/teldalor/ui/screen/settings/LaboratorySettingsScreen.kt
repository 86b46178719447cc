/*
 * Renders a settings sub-screen with a top bar and a grid holding one list entry. Tapping the
 * entry pushes a messages screen onto the app navigator, and the top bar's back arrow pops this
 * screen. The navigator is read once from a composition local in Content and shared by both click
 * handlers, so they act on the same stack.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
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
import com.teldalor.ui.screen.device.DeviceMessagesScreen

/**
 * A settings sub-screen listing experimental entries; each entry is one grid item that navigates
 * onward.
 */
class LaboratorySettingsScreen : AppScreenRoute {

    /**
     * The opt-in is needed because Material 3 marks TopAppBar as experimental; without it the top
     * bar call would not compile cleanly.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // Fails fast when no navigator is provided, so this screen must be shown inside the app's
        // navigation host.
        val navigator = LocalAppNavigator.currentOrThrow
        // The padding values the scaffold passes into the content lambda are applied after
        // fillMaxSize, so the grid claims the whole area first and then insets its items by them;
        // dropping that padding would let the list draw beneath the top bar.
        AppScaffold(
            content = { paddingValues ->
                GridList(modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)) {
                    // This single item block is the laboratory's only entry; further entries are
                    // added as sibling item blocks in the same grid.
                    item {
                        // Putting clickable on a full-width modifier makes the whole row the tap
                        // target. The arrow icon has a null content description because the
                        // headline already states where the row leads.
                        ListItem(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = { navigator.push(DeviceMessagesScreen()) }),
                            headlineContent = {
                                Text(text = "Messages")
                            },
                            supportingContent = {
                                Text("Inbox, send messages")
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = null
                                )
                            }
                        )
                    }

                }
            },
            topBar = {
                TopAppBar(
                    title = {
                        Text(text = "Laboratory")
                    },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            // The back arrow is the only way out besides system back: it pops this
                            // screen off the navigator stack, returning to the previous settings
                            // screen.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    }
                )
            }
        )
    }
}
