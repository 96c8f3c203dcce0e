package app.login

import android.content.Context

/** Google sign-in (Smart Lock) needs Google Play services, which this build does not have. */
object GoogleSignInProvider {
    @JvmStatic
    fun isAvailable(context: Context): Boolean = false
}
