/*
 * Takes a snapshot of the state's value at construction. hasChanged reports when the state now
 * holds a different object, and getTypeface casts the snapshot to Typeface.
 */
package textstyle

import android.graphics.Typeface
import androidx.compose.runtime.State

internal class TypefaceHolder(resolveResult: State<Any?>) {
    private val result: State<Any?> = resolveResult
    private val value: Any? = resolveResult.value

    fun getTypeface(): Typeface = this.value as Typeface

    fun hasChanged(): Boolean {
        return this.result.value !== this.value
    }
}
