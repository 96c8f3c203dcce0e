/*
 * Rewrites a format string before it reaches String.format. Each "%-E" or "%-e" specifier becomes
 * a plain %s, keeping any explicit index, and its argument is swapped for text. All other
 * specifiers format as usual.
 */
package helpers

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale

/**
 * Groups: 1 explicit index ("2$"), 2 flags, 3 width, 4 precision, 5 date prefix, 6 conversion.
 */
private val specifier = Regex("%(\\d+\\$)?([-#+ 0,(<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])")

/**
 * String.format with two additions for throwables: "%-E" prints the argument's full stack trace,
 * "%-e" its toString(). Formats with no arguments are returned as they are.
 */
fun formatMessage(format: String, vararg args: Any?): String {
    if (args.isEmpty()) {
        return format
    }
    val values = arrayOf(*args)
    var next = 0
    val rewritten = specifier.replace(format) { match ->
        val conversion = match.groupValues[6]
        if (conversion == "%" || conversion == "n") {
            return@replace match.value
        }
        val explicit = match.groupValues[1]
        // Only specifiers without an explicit index advance next. For example, "%s %2$-e %s" uses
        // indexes 0, 1, 1.
        val index = if (explicit.isNotEmpty()) explicit.dropLast(1).toInt() - 1 else next++
        val flags = match.groupValues[2]
        if (flags == "-" && (conversion == "E" || conversion == "e") && match.groupValues[3].isEmpty()) {
            val value = values.getOrNull(index)
            if (index in values.indices) {
                values[index] = when {
                    // A non-throwable argument also becomes its string form, and null becomes
                    // "null".
                    value !is Throwable -> value.toString()
                    conversion == "E" -> stackTraceOf(value)
                    else -> value.toString()
                }
            }
            explicit.let { if (it.isEmpty()) "%s" else "%$it" + "s" }
        } else {
            match.value
        }
    }
    return String.format(Locale.US, rewritten, *values)
}

private fun stackTraceOf(t: Throwable): String {
    val writer = StringWriter()
    PrintWriter(writer).use { t.printStackTrace(it) }
    return writer.toString()
}
