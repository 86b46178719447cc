/*
 * Holds three reusable composable lambdas for the settings screen: the top bar's title, its back
 * arrow, and a chevron for rows. Each is a val of a Kotlin object, so it is created once and every
 * caller shares that instance.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable

import strings.AppStrings

// Shared content lambdas for the settings top bar and its row chevron.
@Suppress("ktlint", "detekt")
object `ComposableSingletons$SettingsScreenKt` {
  /**
   * Reads AppStrings.settings_title on each composition, not once at object creation.
   */
  internal val `lambda$-517279282`: @Composable () -> Unit =
      {
        androidx.compose.material3.Text(
          text = AppStrings.settings_title,
        )
      }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and its null contentDescription leaves
   * it unlabelled.
   */
  internal val `lambda$1228898926`: @Composable () -> Unit =
      {
        androidx.compose.material3.Icon(
          imageVector = Icons.AutoMirrored.Default.ArrowBack,
          contentDescription = null,
        )
      }

  /**
   * Icons.Filled.ChevronRight is not auto-mirrored, so it points right in every layout direction.
   */
  internal val `lambda$-1872195124`: @Composable () -> Unit =
      {
        androidx.compose.material3.Icon(
          imageVector = Icons.Filled.ChevronRight,
          contentDescription = null,
        )
      }
}
