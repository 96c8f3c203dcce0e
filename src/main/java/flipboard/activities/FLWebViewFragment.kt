/*
 * Shows the URL given in its "extra_url" argument inside an FLWebView, with an animated progress
 * bar. On attach, the URL is matched against the configured terms, privacy and account-help URLs.
 * A match sets a page type, which drives paired enter and exit usage events and, for account help,
 * a Help button added to the host toolbar. Links with external schemes or mailto are sent out of
 * the WebView by handleUri, and newInstance builds the argument bundle.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.gui.FLWebView
import flipboard.gui.FlipboardWebChromeClient
import flipboard.service.ConfigManager
import flipboard.toolbox.usage.UsageEvent
import app.startup.HelpshiftManager
import resources.R
import utils.ActivityUtil

class FLWebViewFragment : BaseFragment() {
    private var pageType: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val currentUrl = requireArguments().getString("extra_url") ?: ""
        // The two exact matches are tested before the prefix match, so any URL that starts with
        // the account-help URL counts as that page, for example one with a query string appended.
        pageType = when {
            currentUrl == ConfigManager.getConfig().termsOfUseURLString -> "tos"
            currentUrl == ConfigManager.getConfig().privacyPolicyURLString -> "privacy_policy"
            currentUrl.startsWith(ConfigManager.getConfig().accountHelpURLString) -> "forget_username_pwd"
            else -> null
        }
        pageType?.let {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, it)
                .submit()
        }
        if (pageType == "forget_username_pwd") {
            // The observer waits for the host activity's ON_CREATE so its toolbar can exist. A
            // lifecycle observer added after creation still receives onCreate right away as it
            // catches up. Removing itself afterwards means the button is added only once.
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    hostActivity?.toolbar?.let {
                        // The toolbar is passed as parent only for layout params; the view is
                        // attached by the addView below. If there is no host or toolbar, nothing
                        // is added, but the observer is still removed.
                        val helpMenuText = LayoutInflater.from(context).inflate(R.layout.toolbar_text_button, it, false) as TextView
                        helpMenuText.setText(R.string.help_button_text)
                        helpMenuText.setOnClickListener {
                            // If the fragment has no activity by the time of the tap, the click
                            // does nothing.
                            activity?.let { activity ->
                                HelpshiftManager.openChat(
                                    activity, "detail"
                                )
                            }
                        }
                        it.addView(helpMenuText)
                    }
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.web_view_fragment, container, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.web_view_progress)
        val webView = view.findViewById<FLWebView>(R.id.web_view)
        webView.webChromeClient = ProgressChromeClient(progressBar, this)
        // Both overloads route through handleUri. The request-based one is used on newer platforms
        // and the string one on older ones. Returning true stops the WebView from loading the link
        // itself.
        webView.webViewClient = object : WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                return if (handleUri(view.context, uri)) true else super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return if (handleUri(view.context, uri)) true else super.shouldOverrideUrlLoading(view, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // The progress bar is reset for any reported load error.
                progressBar.progress = 0
            }
        }

        // Unlike onAttach, this throws if the URL argument is missing.
        val url = requireNotNull(arguments?.getString("extra_url"))
        webView.loadUrl(url)
        return view
    }

    /**
     * An exit event is only sent when onAttach set a page type, so it always pairs with an enter
     * event.
     */
    override fun onDetach() {
        pageType?.let {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, it)
                .submit()
        }
        super.onDetach()
    }

    /**
     * Returns true when the URI was sent outside the WebView and false to let the WebView load it.
     * External schemes go to ActivityUtil and mailto goes to a send intent.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        val scheme = uri.scheme
        when {
            FLWebView.externalSchemes.contains(scheme) -> ActivityUtil.openUri(context, uri)
            scheme == "mailto" -> {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "text/html"
                intent.data = uri
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No app on the device can send mail; the link is ignored.
                }
            }
            else -> return false
        }
        // mailto counts as handled even when no mail app exists, so the WebView never tries to
        // load it.
        return true
    }

    class ProgressChromeClient(
        private val progressBar: ProgressBar,
        private val fragment: FLWebViewFragment
    ) : FlipboardWebChromeClient() {

        /**
         * A page that closes its window finishes the whole host activity.
         */
        override fun onCloseWindow(window: WebView) {
            fragment.activity?.finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Animates from the current value to the new one over 100 ms. Each progress update
            // starts its own animator.
            val anim = ObjectAnimator.ofInt(progressBar, "progress", newProgress)
            anim.duration = 100
            anim.interpolator = DecelerateInterpolator()
            anim.addListener(animationListener)
            anim.start()
        }

        /**
         * A single listener is shared by every animator this client starts.
         */
        private val animationListener = ProgressResetListener(progressBar)

        class ProgressResetListener(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Once a load reaches 100, the bar is emptied so a finished page shows no
                // progress.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): FLWebViewFragment {
            // The argument keys must match those read in onAttach and onCreateView.
            val fragment = FLWebViewFragment()
            val bundle = Bundle()
            bundle.putString("extra_url", url)
            bundle.putString("extra_nav_from", navFrom)
            fragment.arguments = bundle
            return fragment
        }
    }
}
