package toolbox

import android.content.res.Resources

/**
 * Where this value lies between [start] and [end], as a fraction: 0 at [start], 1 at [end].
 * E.g. -60 between 0 and -120 gives 0.5.
 */
fun Float.mapValueToRange(start: Float, end: Float): Float =
    if (end == start) 0f else (this - start) / (end - start)

/** The height of the screen in pixels. */
fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
