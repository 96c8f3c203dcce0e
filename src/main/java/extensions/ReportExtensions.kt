package extensions

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.core.os.ConfigurationCompat
import dk.StringUtils
import util.RxUtils

/** Puts [text] on the clipboard. */
fun Context.copyToClipboard(text: CharSequence?) = StringUtils.copyToClipboard(this, text)

/** Hides the soft keyboard shown for this view's window. */
fun View.hideKeyboard() = RxUtils.hideKeyboard(this)

/** The BCP 47 tag of the configuration's first locale, e.g. "en-US". */
fun Configuration.localeTag(): String = ConfigurationCompat.getLocales(this)[0]?.toLanguageTag() ?: ""

/** The address of what launched [activity] (Activity.getReferrer), or null when unknown. */
fun getReferrer(activity: android.app.Activity): String? = activity.referrer?.toString()
