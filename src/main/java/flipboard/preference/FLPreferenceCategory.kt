/*
 * A preference category that, when useZeroMargins is set and it has no title, clears its row's
 * margins on every bind.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {

    var useZeroMargins = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        if (useZeroMargins && title.isNullOrBlank()) {
            holder.itemView.run {
                // This assumes the row's layout params are MarginLayoutParams. Any other type
                // throws ClassCastException.
                layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    setMargins(0, 0, 0, 0)
                }
            }
        }
    }
}
