package qi

/**
 * Sync of the system account for the signed-in Flipboard account. This build registers no
 * account authenticator or sync adapter, so there is no system sync to start.
 */
object AccountSync {
    @JvmStatic
    fun sync() {
    }
}
