/*
 * Sealed base for selection state: count, index, optional point, offsets and text, visibility, and
 * substring extraction.
 */
package app.startup

import android.graphics.PointF

sealed class SelectionInfo {
    abstract val count: Int
    abstract val index: Int
    abstract val point: PointF?
    abstract val offsets: IntArray?
    abstract fun substring(start: Int, end: Int): String?
    abstract val isVisible: Boolean
    abstract val text: String?
}
