package com.teldalor.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.status.StatusWidget
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import strings.AppStrings

/**
 * What a screen of an area that is not yet in the build shows: its title, a back arrow and a note.
 * Each `*Placeholder.kt` route using it is deleted when its area brings the real screen.
 */
@Composable
fun PendingAreaScreen(title: String) {
    val navigator = LocalAppNavigator.currentOrThrow
    AppScaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.cd_back)
                    }
                },
            )
        },
    ) { padding ->
        StatusWidget(
            title = title,
            message = AppStrings.ui_area_not_built_yet,
            modifier = Modifier.fillMaxSize().padding(padding),
        )
    }
}
