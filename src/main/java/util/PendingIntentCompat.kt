package util

import android.app.PendingIntent
import android.os.Build

/**
 * PendingIntent flags with the mutability Android 12+ requires: the given flags plus
 * FLAG_MUTABLE or FLAG_IMMUTABLE (immutable is available from Android 6, mutable is implied before
 * Android 12).
 */
object PendingIntentCompat {
    @JvmStatic
    fun flags(flags: Int, mutable: Boolean): Int = when {
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        !mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }

    // The same under the names some callers use.
    @JvmStatic
    fun getFlags(flags: Int, mutable: Boolean): Int = flags(flags, mutable)

    @JvmStatic
    fun pendingIntentFlags(flags: Int, mutable: Boolean): Int = flags(flags, mutable)

    @JvmStatic
    fun withMutability(flags: Int, mutable: Boolean): Int = flags(flags, mutable)

    @JvmStatic
    fun build(flags: Int, mutable: Boolean): Int = flags(flags, mutable)
}
