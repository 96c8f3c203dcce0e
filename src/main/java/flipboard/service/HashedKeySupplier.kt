/*
 * Supplies a hash of the given key with a fixed suffix appended, recomputed on every call.
 */
package flipboard.service

import dk.CollectionUtils

class HashedKeySupplier(
    private val key: String
) : () -> String {
    override fun invoke(): String {
        return CollectionUtils.hash((key + "YOUR_SALT_HERE"))
    }
}
