package flipboard.gui.section

import android.view.View

/** View click handler that does nothing. */
internal val noOpViewClickListener: (View) -> Unit = { }
