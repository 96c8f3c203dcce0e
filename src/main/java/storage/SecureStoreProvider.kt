package storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The private store for values that must not be backed up or shared with the other preference
 * files (device ids, tokens).
 */
object SecureStoreProvider {
    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        context.getSharedPreferences("flipboard_secure_store", Context.MODE_PRIVATE)
}
