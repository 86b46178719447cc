/*
 * Drives an enter-progress value up to 1f using the motion scheme's default spatial spec.
 */
package com.teldalor.ui.navigator

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material3.MotionScheme

internal suspend fun animateEnterProgress(
    enterProgress: Animatable<Float, AnimationVector1D>,
    motionScheme: MotionScheme,
) {
    // A value already at 1f or above returns at once without suspending, while 0.3f animates up to
    // 1f.
    if (enterProgress.value < 1f) {
        enterProgress.animateTo(
            targetValue = 1f,
            animationSpec = motionScheme.defaultSpatialSpec(),
        )
    }
}
