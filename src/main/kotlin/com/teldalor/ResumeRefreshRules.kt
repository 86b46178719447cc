package com.teldalor

import com.teldalor.ui.navigation.AppRoute
import com.teldalor.ui.screen.main.HomeScreen

/**
 * Whether the file listing should be reloaded now that the window is active again: only while
 * the home screen is on top, nothing [isBlocked] it, and no load is running.
 */
internal fun shouldRefreshFileScreenOnResume(
    isBlocked: Boolean,
    route: AppRoute?,
    isLoading: Boolean,
): Boolean = !isBlocked && route == HomeScreen && !isLoading

/**
 * Whether a system share's listing should be read again: while it still shows exactly what it
 * showed before the refresh, the share may not have caught up yet.
 */
internal fun shouldRetrySystemShareResumeRefresh(
    initialVisiblePaths: Set<String>,
    snapshotAfterRefresh: Set<String>,
): Boolean = snapshotAfterRefresh == initialVisiblePaths
