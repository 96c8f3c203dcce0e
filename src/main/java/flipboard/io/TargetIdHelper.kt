package flipboard.io

/**
 * Reads the id part of a magazine target ("service/path/id"): the text after the last slash.
 */
object TargetIdHelper {
    fun parseId(target: String): String = target.substringAfterLast('/')
}
