/*
 * Hosts the Mastodon connect Compose UI and turns its callbacks into activities. A chosen host
 * opens ServiceLoginActivity for the mastodon service through an activity-result launcher, and an
 * OK result finishes the host activity. The request-account and fediverse-info actions open the
 * same web page, help opens a chat, and back finishes the activity. The view model is scoped to
 * this fragment and handed to the UI, and injection runs in onAttach, before the view is created.
 */
package app.mastodon.connect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import app.feed.item.SourceService
import app.startup.HelpshiftManager
import app.theme.AppTheme
import com.flipboard.external.MeldeTorInstanceSelectorViewModel
import flipboard.activities.HiltFragmentBase
import mastodonconnect.MastodonInjector
import flipboard.activities.ServiceLoginActivity

/**
 * Connects a Mastodon account (GenericFragmentActivity.TYPE_MASTODON_CONNECT): asks whether the
 * user has an account, then takes the host and opens the service login. A successful login
 * finishes the host activity.
 */
class MastodonConnectFragment : HiltFragmentBase() {

    private val viewModel: MeldeTorInstanceSelectorViewModel by viewModels()

    /**
     * The launcher is registered while the fragment is being constructed, because the Activity
     * Result API only accepts registration before the fragment is created and throws if it happens
     * later.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                // Any other result, such as a cancel, keeps the user on the connect screen so
                // another host can be tried.
                activity?.finish()
            }
        }

    /**
     * The component is cast to MastodonInjector. If it does not implement that interface, the cast
     * throws a ClassCastException during attach.
     */
    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        (generatedComponent() as MastodonInjector).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is built on requireContext(), so it can only be created while the fragment is
        // attached.
        return ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    // The login intent carries the service name, the chosen host (for example
                    // "mastodon.social") and CONNECT_SOURCE as string extras.
                    MastodonConnectUi(
                        viewModel = viewModel,
                        username = null,
                        onShowMastodonLogin = { host ->
                            val intent = Intent(context, ServiceLoginActivity::class.java)
                            intent.putExtra("service", SourceService.mastodon.name)
                            intent.putExtra("service_host", host)
                            intent.putExtra("extra_usage_login_opened_from", CONNECT_SOURCE)
                            loginLauncher.launch(intent)
                        },
                        onShowMastodonRequestAccount = { openWebPage(JOIN_URL) },
                        onShowFediverseInfo = { openWebPage(JOIN_URL) },
                        onHelpClicked = { HelpshiftManager.openChat(requireActivity(), CONNECT_SOURCE) },
                        handleBackPress = { activity?.finish() }
                    )
                }
            }
        }
    }

    /**
     * Hands the address to whatever app handles ACTION_VIEW for it, usually a browser.
     */
    private fun openWebPage(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        /**
         * The same tag goes on both the login intent and the help chat, so both report the same
         * origin.
         */
        private const val CONNECT_SOURCE = "service_connect_mastodon"
        private const val JOIN_URL = "https://joinmastodon.org"
    }
}
