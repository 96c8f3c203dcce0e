package app.startup

import android.location.Location

/** Where the device was last seen, for location-aware requests such as ads. */
object LocationHelper {
    /** The last location the app was given; null until one arrives or without permission. */
    @JvmStatic
    var lastLocation: Location? = null
}
