/*
 * Carries the AppRoute as navigation event info, compared by route value.
 */
package com.teldalor.ui.navigator

import androidx.navigationevent.NavigationEventInfo
import com.teldalor.ui.navigation.AppRoute

internal data class HomeNavigationEventInfo(
    val route: AppRoute,
) : NavigationEventInfo()
