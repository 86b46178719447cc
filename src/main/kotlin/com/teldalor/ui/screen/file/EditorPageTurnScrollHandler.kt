/*
 * Bundles a nested scroll connection with wheel callbacks so page-turn scroll handling travels as
 * one value.
 */
package com.teldalor.ui.screen.file

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

internal class EditorPageTurnScrollHandler(
  val nestedScrollConnection: NestedScrollConnection,
  val onWheelEvent: (Float, Boolean, Boolean) -> Boolean,
  val onWheelEventFinished: () -> Unit,
)
