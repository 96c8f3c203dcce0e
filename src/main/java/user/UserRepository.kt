package user

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * The one store of who the app is signed in as, known also as session.SessionStore,
 * userdata.UserRepository and app.user.UserRepository. It keeps the device ids the server knows
 * this install by (udid, tuuid, made once and kept in [prefs]) and the current user id ("0" when
 * nobody is signed in), and it is what the network layer reads them from ([UserInfoProvider]).
 *
 * Reading the signed-in user's account from the server again is the session's work:
 * [currentUserSync] is set by whoever holds the session (FlipboardManager), and
 * [syncCurrentUser] runs it. Without one there is no signed-in session to sync and it returns.
 */
class UserRepository(
    context: Context,
    private val prefs: SharedPreferences,
    override val debugIdPrefix: String = "",
) : UserInfoProvider {

    val appContext: Context = context.applicationContext ?: context

    /** The id of this install, sent with every request as udid. */
    val udid: String
        get() = idFor(KEY_UDID)

    /** The tracking id of this install, sent with every request as tuuid. */
    override val tuuid: String
        get() = idFor(KEY_TUUID)

    /** The signed-in user's id, "0" when nobody is signed in. */
    override val userId: String
        get() = prefs.getString(KEY_UID, null) ?: NO_USER

    val currentUserId: String
        get() = userId

    val hasUser: Boolean
        get() = userId != NO_USER

    /** Stores [uid] as the current user; null or "0" forgets the user. */
    fun setCurrentUserId(uid: String?) {
        if (uid == null || uid == NO_USER) {
            prefs.edit().remove(KEY_UID).apply()
        } else {
            prefs.edit().putString(KEY_UID, uid).apply()
        }
    }

    /** Reads the signed-in user's account again from the server, set by the session's holder. */
    @Volatile
    var currentUserSync: (suspend () -> Unit)? = null

    /** Reads the current user's account from the server again (e.g. after the email is verified). */
    suspend fun syncCurrentUser() {
        currentUserSync?.invoke()
    }

    suspend fun refreshCurrentUser() {
        syncCurrentUser()
    }

    @Synchronized
    private fun idFor(key: String): String {
        val stored = prefs.getString(key, null)
        if (!stored.isNullOrEmpty()) {
            return stored
        }
        val made = UUID.randomUUID().toString()
        prefs.edit().putString(key, made).apply()
        return made
    }

    companion object {
        const val NO_USER = "0"
        private const val KEY_UID = "current_uid"
        private const val KEY_UDID = "udid"
        private const val KEY_TUUID = "tuuid"
    }
}
