/*
 * Hosts a Compose screen where the user enters a server host for a service whose ID comes from the
 * fragment arguments and is looked up in SERVICES. onAttach resolves that configuration and
 * finishes the activity when the ID is unknown. onCreateView then renders the screen from the
 * configuration and the view model's state. Choosing a host asks the view model to verify it, and
 * on success ServiceLoginActivity is started through loginLauncher. An OK result from that
 * activity finishes the host activity.
 */
package meldetor.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.fragment.app.viewModels
import app.startup.HelpshiftManager
import app.theme.AppTheme
import com.flipboard.external.MeldeTorInstanceSelectorViewModel
import flipboard.activities.HiltFragmentBase
import meldetor.MeldeTorInjector
import flipboard.activities.ServiceLoginActivity

class MeldeTorInstanceSelectorFragment : HiltFragmentBase() {

    private val viewModel: MeldeTorInstanceSelectorViewModel by viewModels()
    /**
     * Set only in onAttach, and left uninitialized when the argument names no registered service.
     */
    private lateinit var serviceConfiguration: ServiceConfiguration

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (generatedComponent() as MeldeTorInjector).inject(this)

        // A missing argument gives null, which matches no entry, so it takes the same finish path
        // as an unknown ID.
        val serviceId = requireArguments().getString(EXTRA_SERVICE_ID)
        serviceConfiguration = SERVICES.get(serviceId) ?: run {
            // Because run is inline, this return exits onAttach and leaves serviceConfiguration
            // unset; activity may also be null here.
            activity?.finish()
            return
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Guards the unknown-service case with an empty plain View, since reading the
        // uninitialized property below would throw.
        if (!::serviceConfiguration.isInitialized) return View(requireContext())
        return ComposeView(requireContext()).apply {
            setContent {
                AppTheme {
                    InstanceSelectorScreen(
                        uiState = viewModel.state,
                        betaHeaderLogoImageVector = ImageVector.vectorResource(id = serviceConfiguration.iconRes),
                        betaColor = colorResource(id = serviceConfiguration.colorRes),
                        instanceInputPlaceholderText = serviceConfiguration.hint,
                        footerHtml = serviceConfiguration.description,
                        onSelectInstanceClicked = { host ->
                            viewModel.verifyHost(
                                serviceId = serviceConfiguration.serviceId,
                                hostName = host,
                            ) { _ ->
                                val intent = Intent(context, ServiceLoginActivity::class.java)
                                // The callback ignores the verification result it receives; the
                                // extras carry the service ID, the host exactly as the user typed
                                // it, and the connect source.
                                intent.putExtra("service", serviceConfiguration.serviceId)
                                intent.putExtra("service_host", host)
                                intent.putExtra("extra_usage_login_opened_from", serviceConfiguration.connectSource)
                                loginLauncher.launch(intent)
                            }
                        },
                        onAlertPopupDismissed = {
                            viewModel.resetError()
                        }
                    )
                    // The help chat gets the same connect source that is sent with the login
                    // intent.
                    HelpButton {
                        HelpshiftManager.openChat(requireActivity(), serviceConfiguration.connectSource)
                    }
                }
            }
        }
    }

    /**
     * Handles result from the external login for the service.
     */
    private val loginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            when (activityResult.resultCode) {
                // Only RESULT_OK is handled, so a cancelled or other result leaves the selector
                // showing; the launcher is registered during construction, before the fragment is
                // created.
                Activity.RESULT_OK -> activity?.finish()
            }
        }


    companion object {
        private const val EXTRA_SERVICE_ID = "extra_service_id"


        /**
         * Stores the ID under EXTRA_SERVICE_ID, which onAttach reads back; a fragment built
         * without it finishes its activity on attach.
         */
        @JvmStatic
        fun newInstance(serviceId: String): MeldeTorInstanceSelectorFragment {
            val fragment = MeldeTorInstanceSelectorFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_SERVICE_ID,  serviceId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
