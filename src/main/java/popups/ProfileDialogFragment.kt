package popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dialogs.BaseDialogFragment
import flipboard.gui.board.ProfileBoardView

/**
 * The signed-in user's profile, shown as a dialog (from the tablet toc).
 */
class ProfileDialogFragment : BaseDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return ProfileBoardView(inflater.context)
    }
}
