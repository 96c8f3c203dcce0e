package flipboard.io

/**
 * IO event published when cached content changes.
 */
open class CacheEvent : IoEvent()
