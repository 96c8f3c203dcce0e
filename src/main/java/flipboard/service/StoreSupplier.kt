/*
 * Supplies a new Store on every call.
 */
package flipboard.service

import store.Store

object StoreSupplier : () -> Store {
    override fun invoke(): Store {
        return Store()
    }
}
