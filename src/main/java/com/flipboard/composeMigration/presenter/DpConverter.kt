/*
 * Returns 40 dp rounded to pixels under the given Density, e.g. 80 at density 2.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class DpConverter(private val density: Density) : Function1<Int, Int> {
    override fun invoke(value: Int): Int {
        return density.run { 40.dp.roundToPx() }
    }
}
