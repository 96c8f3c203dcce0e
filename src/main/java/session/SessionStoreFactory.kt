package session

import android.content.Context
import android.content.SharedPreferences
import user.UserRepository

/** Builds the user store over the app's default preferences. */
object SessionStoreFactory {
    @JvmStatic
    fun provide(context: Context, prefs: SharedPreferences, debugIdPrefix: String): UserRepository =
        UserRepository(context, prefs, debugIdPrefix)
}
