package app.login

import android.app.Activity
import android.content.Intent

/** A third-party sign-in flow started from an activity; its result comes back through onActivityResult. */
interface SignInProvider {
    fun startSignIn(activity: Activity)

    /** Returns whether the result belonged to this provider. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}

/** Told how a SignInProvider's flow ended. */
interface SignInResultListener {
    fun onSuccess(serviceId: String, userToken: String, email: String?, password: String?)
    fun onSignInError(serviceId: String, errorCode: String?, message: String?)
}
