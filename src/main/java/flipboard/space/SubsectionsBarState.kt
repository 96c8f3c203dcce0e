package flipboard.space

import android.os.Parcelable

/** What a subsections bar keeps across being re-created. */
object SubsectionsBarState {
    /** The list's scroll state, written when the bar is detached and read back by the next one. */
    open class SavedState {
        var state: Parcelable? = null
    }
}
