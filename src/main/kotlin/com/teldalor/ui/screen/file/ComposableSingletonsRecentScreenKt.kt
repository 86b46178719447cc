/*
 * Holds three prebuilt composable lambdas drawing icons for clearing records, deleting a record
 * and search filtering; each is built once, on first access, and reused.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import strings.AppStrings

/** This file is a compiler generated cache for a series of composable slot lambdas. */
internal object `ComposableSingletons$RecentScreenKt` {
  /**
   * The key here is negative; composableLambdaInstance takes any Int as a group key.
   */
  internal val `lambda$_1069645572`:
      (Composer, Int) -> Unit =
      composableLambdaInstance(-1069645572, false) @Composable {
    // Clear and delete share the Delete icon; only the contentDescription text, read by
    // accessibility services, tells them apart.
    Icon(imageVector = Icons.Default.Delete, contentDescription = AppStrings.ui_clear_record)
  } as (Composer, Int) -> Unit

  internal val `lambda$1789825015`:
      (Composer, Int) -> Unit =
      composableLambdaInstance(1789825015, false) @Composable {
    Icon(imageVector = Icons.Default.Delete, contentDescription = AppStrings.ui_delete_record)
  } as (Composer, Int) -> Unit

  internal val `lambda$1364237546`:
      (Composer, Int) -> Unit =
      composableLambdaInstance(1364237546, false) @Composable {
    // The label here is the search-filter string, not the plain search label.
    Icon(imageVector = Icons.Default.Search, contentDescription = AppStrings.ui_search_filter)
  } as (Composer, Int) -> Unit
}
