/*
 * Holds two reusable composable lambdas for the permission settings top bar: a title text taken
 * from AppStrings and a back-arrow icon.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

import strings.AppStrings

// Shared content lambdas for the permission settings top bar.
@Suppress("ktlint", "detekt")
object `ComposableSingletons$PermissionSettingsScreenKt` {
  /**
   * Reads AppStrings.ui_permissions each time the lambda composes, not once when the object is
   * created.
   */
  internal val `lambda$495077360`: @Composable () -> Unit =
      {
        androidx.compose.material3.Text(
          text = AppStrings.ui_permissions,
        )
      }

  /**
   * With contentDescription null, the icon carries no accessibility label of its own.
   */
  internal val `lambda$-1656207216`: @Composable () -> Unit =
      {
        androidx.compose.material3.Icon(
          imageVector = Icons.AutoMirrored.Default.ArrowBack,
          contentDescription = null,
        )
      }
}
