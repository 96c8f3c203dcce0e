/*
 * Wraps a given Typeface in a new TypefaceSpan on each call.
 */
package textstyle

import android.graphics.Typeface
import android.text.style.TypefaceSpan

internal object TypefaceSpanFactory {
    fun createSpan(typeface: Typeface): TypefaceSpan {
        return TypefaceSpan(typeface)
    }
}
