/*
 * Turns one map entry into the text "key=value", in a form that can be passed as a transform to
 * joinToString.
 */
package flipboard.service

object EntryFormatter : (Map.Entry<String, Any?>) -> CharSequence {
    private fun formatEntry(entry: Map.Entry<String, Any?>): CharSequence {
        val key = entry.key
        val value = entry.value
        // A null value is rendered as the text null. For example, the entry ("a", null) becomes
        // "a=null".
        return "$key=$value"
    }

    override fun invoke(entry: Map.Entry<String, Any?>): CharSequence {
        return formatEntry(entry)
    }
}
