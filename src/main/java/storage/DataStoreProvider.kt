package storage

import android.content.Context
import android.content.SharedPreferences

/** The app's default preferences file (the one PreferenceManager's default names after the package). */
object DataStoreProvider {
    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
}
