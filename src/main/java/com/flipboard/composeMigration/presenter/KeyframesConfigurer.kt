/*
 * Sets a float keyframes animation's duration to 120 ms and adds no keyframes of its own.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.animation.core.KeyframesSpec

internal object KeyframesConfigurer : Function1<KeyframesSpec.KeyframesSpecConfig<Float>, Unit> {
    override fun invoke(p1: KeyframesSpec.KeyframesSpecConfig<Float>) {
        p1.durationMillis = 120
    }
}
