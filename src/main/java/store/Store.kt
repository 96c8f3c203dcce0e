package store

/**
 * The app's store of state, made by StoreSupplier.
 */
class Store
