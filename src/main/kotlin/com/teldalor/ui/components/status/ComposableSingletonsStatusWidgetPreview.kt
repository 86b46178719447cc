/*
 * Holds the status widget preview's composable content as lambdas stored in an object.
 * previewContent renders StatusWidget filling its space, with error-container colours, AppStrings
 * text and a no-op action, and passes errorVisual in as its visual slot. StatusWidgetPreview hands
 * previewContent to the theme.
 */
package com.teldalor.ui.components.status

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import strings.AppStrings

internal object ComposableSingletonsStatusWidgetPreview {
  /**
   * An outlined error icon with no content description, sized by StatusWidgetDefaults.visualSize.
   */
  internal val errorVisual: @Composable () -> Unit =
      @Composable {
        Icon(
            imageVector = Icons.Outlined.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(StatusWidgetDefaults.visualSize),
        )
      }
  internal val previewContent: @Composable () -> Unit =
      @Composable {
        StatusWidget(
            title = AppStrings.ui_file_loading_failed,
            modifier = Modifier.fillMaxSize(),
            message = AppStrings.ui_check_network_connection_and_retry,
            actionLabel = AppStrings.ui_try_again,
            onAction = {},
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
            visual = errorVisual,
        )
      }
}
