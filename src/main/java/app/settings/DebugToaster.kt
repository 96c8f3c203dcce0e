package app.settings

import android.content.Context
import android.widget.Toast

/** Toasts for the debug settings screens; the optional second line is shown under the first. */
object DebugToaster {
    fun show(context: Context, text: String, detail: String? = null) {
        Toast.makeText(context, if (detail == null) text else "$text\n$detail", Toast.LENGTH_LONG).show()
    }
}
