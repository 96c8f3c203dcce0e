package flipboard.gui.section

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import res.R

/** Loads the publisher drawable for the given attribution (publisher) view. */
private class PublisherIconProvider(private val publisher: View) : Function0<Drawable?> {
    /**
     * The drawable is resolved again from the publisher's context on every call, and the result
     * may be null.
     */
    override fun invoke(): Drawable? {
        return ContextCompat.getDrawable(publisher.context, R.drawable.attribution_publisher_icon)
    }
}
