/*
 * Holds one CustomTabsData for the tab currently open, cached in memory and saved as JSON in the
 * global shared preferences so it can be read back after the memory copy is lost.
 */
package app.customtabs

import android.content.SharedPreferences
import com.flipboard.customTabs.CustomTabsData
import flipboard.service.SettingsPrefs
import kotlinx.serialization.json.Json

object CustomTabsDataStore {
  private var data: CustomTabsData? = null

  fun getData(): CustomTabsData? {
    // The cached value is used first. Otherwise the stored JSON is decoded on every call, and the
    // result is not written back into data.
    return data ?: SettingsPrefs.getGlobalSharedPrefs().getString("pref_key_custom_tabs_data", null)?.let { Json.decodeFromString(CustomTabsData.serializer(), it) }
  }

  fun setData(newData: CustomTabsData?) {
    data = newData
    SettingsPrefs.getGlobalSharedPrefs().edit().apply {
      if (newData == null) {
        remove("pref_key_custom_tabs_data")
      } else {
        putString("pref_key_custom_tabs_data", Json.encodeToString(CustomTabsData.serializer(), newData))
      }
    }.apply()
  }
}
