package com.teldalor.ui.screen.network

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.data.main.network.NetworkShare
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import strings.AppStrings

/**
 * Adds a storage: pick a protocol, then fill its form ([NetworkEditScreen] for a new entry), test
 * it, and save it or keep it while the app runs; saving returns to the list.
 */
class NetworkAddEntryScreen : AppScreenRoute {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        var protocol by rememberSaveable { mutableStateOf<String?>(null) }
        val chosen = protocol
        if (chosen != null) {
            val form = remember(chosen) { NetworkEditScreen(NetworkEntry(0, if (chosen == "LinkShare") NetworkShare() else Network(protocol = chosen), false), isNew = true) }
            form.Content()
            return
        }
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_network_choose_protocol) },
                    navigationIcon = {
                        IconButton(onClick = NetworkAddEntryPopFunction(navigator)) {
                            Icon(Icons.AutoMirrored.Default.ArrowBack, null)
                        }
                    },
                )
            },
        ) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                items(addableProtocols) { name ->
                    ListItem(headlineContent = { Text(name) }, modifier = Modifier.clickable { protocol = name })
                }
            }
        }
    }

    companion object {
        /** The protocols a storage can be added with. */
        val addableProtocols = listOf("FTP", "SFTP", "SMB", "WebDav", "S3", "HttpDirectory", "LinkShare", "NFS", "GoogleDrive", "Dropbox", "Nextcloud", "Seafile")
    }
}
