package app.login

import android.app.Activity
import android.content.Intent
import res.StringIds
import flipboard.service.FlipboardManager
import lh.b0_2
import lh.c_2
import lh.j_2
import lh.m_2
import lh.p_2
import lh.u_2
import lh.z_2
import mh.e_2

class TwitterLoginHandler(private val resultListener: SignInResultListener) : SignInProvider {
    /**
     * Runs before twitterAuth is created, because initializers run in declaration order.
     */
    init {
        initializeOnce()
    }

    private val twitterAuth = e_2()

    companion object {
        // A process-wide flag guarded by @Synchronized, so setup runs once however many handlers
        // are built.
        private var initialized = false

        @Synchronized
        private fun initializeOnce() {
            if (!initialized) {
                val builder = u_2.a_2(FlipboardManager.instance.appContext)
                builder.b(p_2("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET"))
                val cfg: u_2 = builder.a()
                m_2.i(cfg)
                initialized = true
            }
        }
    }

    override fun startSignIn(activity: Activity) {
        twitterAuth.a(activity, object : c_2<b0_2>() {
            override fun d(result: j_2<b0_2>) {
                val session = result.a
                val authToken = session.a()

                // The argument order must match the placeholders in the format resource.
                val userToken = String.format(
                    activity.getString(StringIds.access_token_format_twitter),
                    authToken.c,
                    authToken.d,
                    session.c(),
                    session.d())
                resultListener.onSuccess("twitter", userToken, null, null)
            }

            override fun c(exception: z_2) {
                resultListener.onSignInError("twitter", null, exception.message)
            }
        })
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results with other request codes are left untouched, and false tells the caller they
        // were not handled here.
        val matchedRequestCode = twitterAuth.d() == requestCode
        if (matchedRequestCode) {
            twitterAuth.f(requestCode, resultCode, data)
        }
        return matchedRequestCode
    }
}
