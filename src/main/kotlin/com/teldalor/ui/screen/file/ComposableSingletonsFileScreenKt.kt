/*
 * Holds two prebuilt composable lambdas that each draw the filled search icon; as object
 * properties they are built once, on first access, and shared by every caller.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import strings.AppStrings

/** This file is a compiler generated cache for a series of composable slot lambdas. */
internal object `ComposableSingletons$FileScreenKt` {
  /**
   * The integer key given to composableLambdaInstance identifies this lambda's composition group.
   */
  internal val `lambda$713879758`:
      (Composer, Int) -> Unit =
      composableLambdaInstance(713879758, false) @Composable {
    Icon(imageVector = Icons.Default.Search, contentDescription = AppStrings.ui_search)
  } as (Composer, Int) -> Unit

  /**
   * Same icon and label as above, held under a separate key.
   */
  internal val `lambda$1372856917`:
      (Composer, Int) -> Unit =
      composableLambdaInstance(1372856917, false) @Composable {
    Icon(imageVector = Icons.Default.Search, contentDescription = AppStrings.ui_search)
  } as (Composer, Int) -> Unit
}
