/*
 * Holds two fixed composable lambdas, one showing the toolbox title and one drawing a back arrow,
 * as single shared instances for reuse.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import strings.AppStrings

internal object ComposableSingletonsToolboxScreen {
  val `lambda-1`: @Composable () -> Unit = {
    Text(text = AppStrings.ui_toolbox)
  }

  /**
   * A null content description gives screen readers no label for this icon.
   */
  val `lambda-2`: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }
}
