package com.flipboard.composeMigration.presenter

import g2.e_2
import g2.h_2

/**
 * For a given density object, every call yields the same result.
 */
internal class DpConverter(private val density: e_2) : Function1<Int, Int> {
    override fun invoke(value: Int): Int {
        return density.Y(h_2.l(40))
    }
}
