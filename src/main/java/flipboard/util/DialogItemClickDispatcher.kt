/*
 * Routes a list-dialog item click to the listener stored at the same index.
 */
package flipboard.util

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import dialogs.DialogListenerAdapter
import java.util.ArrayList

class DialogItemClickDispatcher(private val listeners: ArrayList<DialogInterface.OnClickListener>) : DialogListenerAdapter() {

    override fun onItemClick(dialog: DialogFragment, which: Int) {
        // which must be a valid index into listeners; a shorter list throws
        // IndexOutOfBoundsException.
        listeners[which].onClick(dialog.dialog, which)
    }

}
