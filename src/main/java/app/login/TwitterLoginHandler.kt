/*
 * Performs Twitter sign-in through the Twitter SDK's auth client and reports the outcome to a
 * SignInResultListener under the provider name "twitter". Creating the first instance sets up the
 * SDK once per process through a synchronized companion flag, and each instance then owns its own
 * auth client. startSignIn launches authorization. The host must forward activity results to
 * onActivityResult, which hands them to the client only when the client's request code matches,
 * and that in turn fires the success or failure callback.
 */
package app.login

import android.app.Activity
import android.content.Intent
import res.StringIds
import flipboard.service.FlipboardManager
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

class TwitterLoginHandler(private val resultListener: SignInResultListener) : SignInProvider {
    /**
     * Declared before twitterAuth, so the SDK is configured before the auth client is constructed.
     */
    init {
        initializeOnce()
    }

    private val twitterAuth = TwitterAuthClient()

    companion object {
        // Read and written only inside the synchronized initializeOnce, so concurrent first
        // constructions initialize the SDK once.
        private var initialized = false

        @Synchronized
        private fun initializeOnce() {
            if (!initialized) {
                val builder = TwitterConfig.Builder(FlipboardManager.instance.appContext)
                builder.twitterAuthConfig(TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                val cfg: TwitterConfig = builder.build()
                Twitter.initialize(cfg)
                initialized = true
            }
        }
    }

    override fun startSignIn(activity: Activity) {
        twitterAuth.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                val authToken = session.authToken

                // The string resource is filled with four values in this order: token, secret,
                // user id, user name.
                val userToken = String.format(
                    activity.getString(StringIds.access_token_format_twitter),
                    authToken.token,
                    authToken.secret,
                    session.userId,
                    session.userName)
                resultListener.onSuccess("twitter", userToken, null, null)
            }

            override fun failure(exception: TwitterException) {
                // The exception message, which may be null, is the only error detail passed on.
                resultListener.onSignInError("twitter", null, exception.message)
            }
        })
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val matchedRequestCode = twitterAuth.requestCode == requestCode
        if (matchedRequestCode) {
            twitterAuth.onActivityResult(requestCode, resultCode, data)
        }
        // False leaves the result for the caller to handle elsewhere.
        return matchedRequestCode
    }
}
