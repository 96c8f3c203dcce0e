package app.startup

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import flipboard.service.SettingsPrefs

/**
 * The device location for local content and ads, read from the platform location service with
 * coarse accuracy, and only while the app is in the foreground (FlipboardApplication starts and
 * stops the updates).
 */
object LocationHelper {
    private const val KEY_LOCATION_ENABLED = "location_enabled"
    private const val KEY_PROMPT_SHOWN = "location_prompt_shown"
    const val REQUEST_CODE_LOCATION = 4610
    private const val MIN_TIME_MS = 15 * 60 * 1000L

    /** The last known location, or null before one arrives. */
    var lastLocation: Location? = null
        private set

    private val listener = LocationListener { location -> lastLocation = location }

    private fun hasPermission(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Whether the device has a location service the user can turn on. */
    val isLocationAvailable: Boolean
        get() = flipboard.service.FlipboardManager.instance.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    /** Clears the stored "enabled" flag when the permission was taken back in system settings. */
    fun revokeStalePermissionFlag(context: Context) {
        val prefs = SettingsPrefs.getGlobalSharedPrefs()
        if (prefs.getBoolean(KEY_LOCATION_ENABLED, false) && !hasPermission(context)) {
            prefs.edit { putBoolean(KEY_LOCATION_ENABLED, false) }
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates(context: Context) {
        if (!SettingsPrefs.getGlobalSharedPrefs().getBoolean(KEY_LOCATION_ENABLED, false) || !hasPermission(context)) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return
        lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: lastLocation
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, 0f, listener)
    }

    fun stopLocationUpdates(context: Context) {
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(listener)
    }

    /** The user asked for local content (settings): asks for the permission. */
    fun onLocationEntry(activity: Activity, navFrom: String) {
        SettingsPrefs.getGlobalSharedPrefs().edit { putBoolean(KEY_PROMPT_SHOWN, true) }
        if (hasPermission(activity)) {
            onActivityResult(activity, REQUEST_CODE_LOCATION, Activity.RESULT_OK, navFrom)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE_LOCATION)
        }
    }

    /** Asks once for the permission; true when the prompt was shown now. */
    fun showLocationPrompt(activity: Activity, source: String): Boolean {
        val prefs = SettingsPrefs.getGlobalSharedPrefs()
        if (!isLocationAvailable || hasPermission(activity) || prefs.getBoolean(KEY_PROMPT_SHOWN, false)) return false
        onLocationEntry(activity, source)
        return true
    }

    /** Turns location on once the permission is granted, and starts the updates. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, source: String) {
        if (requestCode != REQUEST_CODE_LOCATION || !hasPermission(activity)) return
        SettingsPrefs.getGlobalSharedPrefs().edit { putBoolean(KEY_LOCATION_ENABLED, true) }
        startLocationUpdates(activity)
    }
}
