/*
 * Fragment hosting one ProfileBoardView that is loaded each time markResumed runs while the view
 * exists, whether the flag is true or false.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.gui.board.ProfileBoardView

class ContentGuideFragment : PageTrackingFragment() {
    private var boardView: ProfileBoardView? = null

    override fun markResumed(isResumed: Boolean) {
        super.markResumed(isResumed)
        val boardHeaderView = boardView
        if (boardHeaderView != null) {
            // Falls back to simple_content_guide when there are no arguments or the key is absent.
            val navFrom = arguments?.getString("flipboard_nav_from") ?: "simple_content_guide"
            boardHeaderView.load(null, navFrom)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfileBoardView {
        val view = ProfileBoardView(inflater.context)
        boardView = view
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so a later markResumed skips loading once the view is gone.
        boardView = null
    }
}
