package com.teldalor.ui.screen.file.share

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coil.request.ImageRequest
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.components.drawer.AppDrawerHeader
import com.teldalor.ui.components.fileshare.FileShareLinkCardContainer
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

object FileShareScreen : AppScreenRoute {
    // The item spans the whole grid row.
    private fun fileShareCategorySpan(
        columnCount: Int,
        spanScope: LazyGridItemSpanScope,
    ): GridItemSpan {
        // columnCount should be the grid's current column count; a smaller value would let the
        // next item share this row.
        return GridItemSpan(columnCount)
    }

    /**
     * The link-share block takes the same full-row span as the category headers, so both stay full
     * width when the column count changes.
     */
    private fun fileShareLinkShareItemsSpan(
        columnCount: Int,
        spanScope: LazyGridItemSpanScope,
    ): GridItemSpan = fileShareCategorySpan(columnCount, spanScope)

    @Composable
    private fun expandLinkShareIcon(
        isExpandLinkShare: MutableState<Boolean>,
    ) {
        // Clipping before clickable keeps the press ripple inside the rounded shape.
        Icon(
            imageVector =
            if (
                isExpandLinkShare.value
            ) {
                Icons.Default.ExpandLess
            } else {
                Icons.Default.ExpandMore
            },
            contentDescription = null,
            modifier =
            Modifier.clip(RoundedCornerShape(25.dp)).clickable {
                // The expanded flag belongs to the caller, so it outlives this icon's
                // recompositions.
                isExpandLinkShare.value = !isExpandLinkShare.value
            },
        )
    }

    @Composable
    private fun AnimatedVisibilityScope.fileShareLinkCardContent(
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>>,
        snackbarHostState: SnackbarHostState,
    ) {
        // The QR callback only stores the link and image request in openQrCodeDialog; this
        // composable draws no dialog itself.
        FileShareLinkCardContainer(
            fileShareState = fileShareState,
            httpShareFileServer = httpShareFileServer,
            localIpAddresses = localIpAddresses.value,
            onOpenQrCodeDialog = {
                openQrCodeDialog.value = it
            },
            onCopyLinkSnackbar = { message ->
                scope.launch {
                    // showSnackbar suspends until the snackbar is dismissed, so each copy runs in
                    // its own coroutine instead of blocking the click callback.
                    snackbarHostState.showSnackbar(
                        message = message,
                    )
                }
            },
        )
    }

    @Composable
    private fun LazyGridItemScope.fileShareLinkShareItem(
        isExpandLinkShare: MutableState<Boolean>,
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>>,
        snackbarHostState: SnackbarHostState,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppDrawerHeader(
                title = AppStrings.ui_share_link,
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                trailing = { expandLinkShareIcon(isExpandLinkShare) },
            )
            // The header stays visible; only the link card enters and leaves the composition with
            // the flag.
            AnimatedVisibility(
                visible = isExpandLinkShare.value,
            ) {
                // The card extends AnimatedVisibilityScope, so it can only be called inside this
                // block.
                fileShareLinkCardContent(
                    fileShareState,
                    httpShareFileServer,
                    scope,
                    localIpAddresses,
                    openQrCodeDialog,
                    snackbarHostState,
                )
            }
        }
    }

    private fun categoryItemClick(
        cat: FileShareLikeCategory,
        category: MutableState<FileShareLikeCategory>,
    ) {
        // Only one category is selected at a time; a new click replaces the previous one.
        category.value = cat
    }
}
