/*
 * Holds six Compose lambdas, each calling CopyDestinationSample. Because they are properties of an
 * object, each is built once and every reader gets the same instance. Each is built by
 * composableLambdaInstance with its own integer key.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas, each rendering the copy destination sample.
internal object `ComposableSingletons$CopyDestinationPreviewKt` {
  /**
   * The false second argument leaves the lambda untracked, and the trailing cast only restates the
   * declared type.
   */
  internal val `lambda$607900410`: @Composable () -> Unit = composableLambdaInstance(607900410, false) @Composable {
      CopyDestinationSample()
  } as @Composable () -> Unit

  internal val `lambda$_32222829`: @Composable () -> Unit = composableLambdaInstance(-32222829, false) @Composable {
      CopyDestinationSample()
  } as @Composable () -> Unit

  internal val `lambda$1772292672`: @Composable () -> Unit = composableLambdaInstance(1772292672, false) @Composable {
      CopyDestinationSample()
  } as @Composable () -> Unit

  internal val `lambda$1132220420`: @Composable () -> Unit = composableLambdaInstance(1132220420, false) @Composable {
      CopyDestinationSample()
  } as @Composable () -> Unit

  internal val `lambda$1350860434`: @Composable () -> Unit = composableLambdaInstance(1350860434, false) @Composable {
      CopyDestinationSample()
  } as @Composable () -> Unit

  /**
   * The body matches the others, and only the key differs. Where the key is negative, the property
   * name writes the minus sign as an underscore.
   */
  internal val `lambda$_459549354`: @Composable () -> Unit = composableLambdaInstance(-459549354, false) @Composable {
      CopyDestinationSample()
  } as @Composable () -> Unit
}
