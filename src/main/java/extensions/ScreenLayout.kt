package extensions

import android.content.Context
import android.content.res.Configuration

/** The screen's size class, one of Configuration.SCREENLAYOUT_SIZE_SMALL .. _XLARGE. */
fun getScreenLayoutSize(context: Context): Int =
    context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
