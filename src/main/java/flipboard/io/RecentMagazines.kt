package flipboard.io

/**
 * The ids of the magazines the user flipped into most recently, newest first (at most [MAX]).
 */
object RecentMagazines {
    private const val MAX = 10
    private val ids = ArrayList<String>()

    @JvmStatic
    @Synchronized
    fun add(remoteId: String) {
        ids.remove(remoteId)
        ids.add(0, remoteId)
        if (ids.size > MAX) {
            ids.removeAt(ids.size - 1)
        }
    }

    @JvmStatic
    @Synchronized
    fun get(): List<String> = ArrayList(ids)
}
