package com.teldalor.ui.components.bookmark

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.teldalor.data.file.FileProtocol
import com.teldalor.ui.components.drawer.AppDrawerItem
import com.teldalor.ui.components.file.fileDropNavigationColors
import com.teldalor.ui.components.file.fileDropTarget
import com.teldalor.ui.state.file.FileDropEndpoint
import com.teldalor.ui.screen.bookmark.BookmarkScreen
import com.teldalor.ui.screen.file.FavoriteScreen
import com.teldalor.ui.screen.file.RecentScreen
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.MainState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

@Composable
private fun SectionEntry(tag: String, label: String, icon: ImageVector, dropEndpoint: FileDropEndpoint? = null, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, contentDescription = null) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding).testTag("drawer-$tag")
            .then(if (dropEndpoint != null) Modifier.fileDropTarget(dropEndpoint) else Modifier),
        colors = if (dropEndpoint != null) fileDropNavigationColors(dropEndpoint) else NavigationDrawerItemDefaults.colors(),
    )
}

/**
 * The drawer's files section: Favorites and Recent, then the bookmarks (a click opens the
 * bookmark's folder in the home screen, files dragged onto it are copied there); the edit button
 * opens the bookmark screen.
 */
@Composable
fun BookmarkDrawerSection() {
    val mainState = koinInject<MainState>()
    val fileState = koinInject<FileState>()
    val bookmarkState = koinInject<FileBookmarkState>()
    val isModal by mainState.isModalNavigationDrawer.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(bookmarkState) { bookmarkState.load() }
    AppDrawerItem(
        title = AppStrings.ui_bookmark_label,
        trailingContent = {
            IconButton(onClick = { mainState.pushScreen(BookmarkScreen()) }, modifier = Modifier.testTag("drawer-bookmarks")) {
                Icon(Icons.Default.Edit, contentDescription = AppStrings.ui_bookmarks)
            }
        },
    ) {
        SectionEntry("favorites", AppStrings.ui_favorites, Icons.Default.Star) { mainState.pushScreen(FavoriteScreen()) }
        SectionEntry("recent", AppStrings.ui_recent, Icons.Default.History) { mainState.pushScreen(RecentScreen()) }
        bookmarkState.bookmarks.forEach { bookmark ->
            SectionEntry(
                "bookmark-${bookmark.name}",
                bookmark.name,
                if (bookmark.type == DrawerBookmarkType.Download) Icons.Default.Download else Icons.Default.Bookmark,
                FileDropEndpoint(FileProtocol.Local, "", bookmark.path),
            ) {
                scope.launch { fileState.sync(bookmark) }
                if (isModal) mainState.closeAll()
            }
        }
    }
}
