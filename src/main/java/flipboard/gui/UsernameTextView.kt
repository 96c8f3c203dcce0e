package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import res.R

/**
 * A user's name, followed by the verified badge when the user has a verified type.
 */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType != null) R.drawable.verified_icon else 0
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
    }
}
