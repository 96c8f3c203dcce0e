/*
 * Small extensions that dismiss a Snackbar only while it is shown, hash strings to hex digests,
 * and set upper-cased titles on Material dialogs.
 */
package app.startup

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.security.MessageDigest
import java.util.Locale

fun Snackbar.dismissIfShown() {
    if (isShown) this.dismiss()
}

fun String.md5() = digest("MD5")
fun String.sha1() = digest("SHA-1")
fun String.sha256() = digest("SHA-256")

// Hashes the string with the given algorithm and returns the digest as lowercase hex.
private fun String.digest(algorithm: String): String {
    val hash = MessageDigest.getInstance(algorithm).digest(this.toByteArray(Charsets.UTF_8))
    val result = StringBuilder()
    for (b in hash) {
        // Each signed byte becomes two hex digits, so -1 gives "ff" and 10 gives "0a". An MD5
        // digest therefore yields 32 characters.
        result.append(String.format(Locale.getDefault(), "%02x", b))
    }
    return result.toString()
}

fun MaterialAlertDialogBuilder.setTitleRes(titleId: Int): MaterialAlertDialogBuilder = setUpperTitle(context.getString(titleId))
/**
 * The title is uppercased with the default locale, so the result depends on the device language.
 */
fun MaterialAlertDialogBuilder.setUpperTitle(title: String): MaterialAlertDialogBuilder = setTitle(title.uppercase(Locale.getDefault()))
