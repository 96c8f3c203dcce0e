package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.DiscoverHintView

/**
 * The Discover screen (GenericFragmentActivity.TYPE_DISCOVER_GENERIC), shown without a toolbar:
 * the discover hint, whose continue button closes the screen.
 */
class DiscoverGenericFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return DiscoverHintView(requireContext()).apply {
            continueButton.setOnClickListener { activity?.finish() }
        }
    }
}
