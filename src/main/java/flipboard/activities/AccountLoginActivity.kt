package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModel
import app.startup.SignInManager
import com.flipboard.branch.BranchProvider
import res.LayoutIds
import res.StringIds
import res.ViewIds

/**
 * The Flipboard account screen: signs in with email and password, creates an account when asked
 * to sign up, or finishes a login link (email and token). The opener gets RESULT_OK once the user
 * is signed in.
 */
class AccountLoginActivity : AccountLoginActivityBase() {

    /** Keeps the Branch provider, whose stored properties tell how the app was installed. */
    class AccountLoginViewModel(val branchProvider: BranchProvider) : ViewModel()

    private lateinit var errorView: TextView

    override fun getScreenName() = "account_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.account_login)
        errorView = findViewById(ViewIds.account_login_error)
        val emailView = findViewById<EditText>(ViewIds.account_login_email)
        val passwordView = findViewById<EditText>(ViewIds.account_login_password)
        val forceSignUp = intent.getBooleanExtra(EXTRA_FORCE_SIGN_UP, false)
        val submit = findViewById<Button>(ViewIds.account_login_submit)
        submit.setText(if (forceSignUp) StringIds.sign_in_sign_up else StringIds.sign_in_log_in)
        submit.setOnClickListener {
            errorView.visibility = View.GONE
            SignInManager.signIn(emailView.text.toString().trim(), passwordView.text.toString(), null, forceSignUp, resultListener)
        }
        val skip = findViewById<View>(ViewIds.account_login_skip)
        skip.visibility = if (intent.getBooleanExtra(EXTRA_ALLOW_SKIP, true)) View.VISIBLE else View.GONE
        skip.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        val email = intent.getStringExtra(EXTRA_LOGIN_EMAIL)
        val token = intent.getStringExtra(EXTRA_LOGIN_TOKEN)
        if (savedInstanceState == null && email != null && token != null) {
            emailView.setText(email)
            SignInManager.signInWithMagicLink(email, token, resultListener)
        }
    }

    private val resultListener = object : SignInManager.ResultListener {
        override fun onError3(error: String?, userCredential: SignInManager.UserCredential?) {
            errorView.text = error
            errorView.visibility = if (error.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        override fun onSuccess(serviceIdentifier: SignInManager.SignInMethod, isSignIn: Boolean, credential: SignInManager.UserCredential?) {
            SignInManager.trackActivation(intent.getStringExtra(EXTRA_NAV_FROM) ?: "")
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_USAGE_SOURCE_PAGE = "extra_usage_source_page"
        const val EXTRA_FORCE_SIGN_UP = "extra_force_sign_up"
        const val EXTRA_ALLOW_SKIP = "extra_allow_skip"
        const val EXTRA_FROM_FIRST_LAUNCH = "extra_from_first_launch"
        const val EXTRA_SIGNUP_REWARD_EMAILS = "extra_signup_reward_emails"
        const val EXTRA_RETURN_RESULT = "extra_return_result"
        const val EXTRA_FROM_INVITE = "extra_from_invite"
        const val EXTRA_LOGIN_EMAIL = "extra_login_email"
        const val EXTRA_LOGIN_TOKEN = "extra_login_token"
        private const val REQUEST_CODE_LOGIN = 9946

        private fun createIntent(
            context: Context, navFrom: String?, usageSourcePage: LabeledItem?, forceSignUp: Boolean, allowSkip: Boolean,
            fromFirstLaunch: Boolean, hasSignupRewardEmails: Boolean, returnResult: Boolean, fromInvite: Boolean
        ) = Intent(context, AccountLoginActivity::class.java).apply {
            putExtra(EXTRA_NAV_FROM, navFrom)
            putExtra(EXTRA_USAGE_SOURCE_PAGE, usageSourcePage?.label)
            putExtra(EXTRA_FORCE_SIGN_UP, forceSignUp)
            putExtra(EXTRA_ALLOW_SKIP, allowSkip)
            putExtra(EXTRA_FROM_FIRST_LAUNCH, fromFirstLaunch)
            putExtra(EXTRA_SIGNUP_REWARD_EMAILS, hasSignupRewardEmails)
            putExtra(EXTRA_RETURN_RESULT, returnResult)
            putExtra(EXTRA_FROM_INVITE, fromInvite)
        }

        /** Opens the account screen; [onLoginResult] gets its result when it closes. */
        @JvmStatic
        @JvmOverloads
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            usageSourcePage: LabeledItem? = null,
            forceSignUp: Boolean = false,
            allowSkip: Boolean = true,
            fromFirstLaunch: Boolean = false,
            hasSignupRewardEmails: Boolean = true,
            returnResult: Boolean = false,
            fromInvite: Boolean = false,
            requestCode: Int = REQUEST_CODE_LOGIN,
            onLoginResult: (LoginResult) -> Unit
        ) {
            val intent = createIntent(activity, navFrom, usageSourcePage, forceSignUp, allowSkip, fromFirstLaunch, hasSignupRewardEmails, returnResult, fromInvite)
            activity.startActivityWithCallback(intent, requestCode) { _, resultCode, _ ->
                onLoginResult(LoginResult(resultCode))
            }
        }

        /** Opens the account screen from any context, without waiting for its result. */
        @JvmStatic
        fun start(context: Context, forceSignUp: Boolean, fromFirstLaunch: Boolean, navFrom: String?, usageSourcePage: LabeledItem?) {
            val intent = createIntent(context, navFrom, usageSourcePage, forceSignUp, true, fromFirstLaunch, true, false, false)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /** Finishes the sign-in of a login link that was sent to [email]. */
        @JvmStatic
        fun startWithLoginToken(context: Context, email: String?, token: String?) {
            val intent = createIntent(context, "login_link", null, false, true, false, true, false, false)
            intent.putExtra(EXTRA_LOGIN_EMAIL, email)
            intent.putExtra(EXTRA_LOGIN_TOKEN, token)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
