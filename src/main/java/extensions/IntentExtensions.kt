package extensions

import android.content.Intent

/**
 * The string extra, or null when it is missing or the extras of an intent from outside cannot be
 * read (a bad parcel throws when the extras are unpacked).
 */
fun Intent.getStringExtraSafe(name: String): String? = try {
    getStringExtra(name)
} catch (e: RuntimeException) {
    null
}
