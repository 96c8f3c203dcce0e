package app.util

import android.content.Context
import android.content.res.Configuration
import android.widget.TextView
import util.RxUtils

/** Shows [text] in this view. */
fun TextView.bindTextToView(text: CharSequence?) = RxUtils.bindText(this, text)

/** Whether the context's configuration is in night (dark) mode. */
fun isDarkMode(context: Context): Boolean =
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
