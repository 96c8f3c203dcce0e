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

/** The string extra [name], or null when missing. */
fun Intent.stringExtra(name: String): String? = getStringExtra(name)

/** The int extra [name], or [default] when missing. */
fun Intent.intExtra(name: String, default: Int): Int = getIntExtra(name, default)
