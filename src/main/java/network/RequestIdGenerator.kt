/*
 * Builds request ids made of "a-" followed by eight random lowercase letters or digits.
 */
package network

object RequestIdGenerator {

    private val alphabet = ('a'..'z') + ('0'..'9')

    @Synchronized
    fun nextId(): String {
        val out = StringBuilder()
        out.append("a-")
        for (i in 0..7) {
            out.append(alphabet.random())
        }
        return out.toString()
    }
}
