package utilities

import app.startup.TimeUtils

/** This many seconds as elapsed time, e.g. 75 as "1:15". */
fun Long.formatElapsed(): CharSequence = TimeUtils.formatElapsed(this)

fun Int.formatElapsed(): CharSequence = TimeUtils.formatElapsed(toLong())
