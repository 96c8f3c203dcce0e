package com.flipboard.composeMigration.presenter

import androidx.compose.ui.unit.Density as e_2
import androidx.compose.ui.unit.dp

/**
 * For a given density object, every call yields the same result.
 */
internal class DpConverter(private val density: e_2) : Function1<Int, Int> {
    override fun invoke(value: Int): Int {
        return density.run { 40.dp.roundToPx() }
    }
}
