package login

import androidx.core.content.edit
import flipboard.service.SettingsPrefs

/** The account the user last signed in with and where its credentials came from. */
object CredentialStore {
    fun setAccountId(accountId: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit { putString("credential_account_id", accountId) }
    }

    fun setAccountSource(source: String?) {
        SettingsPrefs.getGlobalSharedPrefs().edit { putString("credential_account_source", source) }
    }
}
