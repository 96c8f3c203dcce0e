/*
 * Supplies a fresh ActivityCache on every call. No instance is shared between calls.
 */
package flipboard.service

object InstanceSupplier : () -> ActivityCache {
    override fun invoke(): ActivityCache {
        return ActivityCache()
    }
}
