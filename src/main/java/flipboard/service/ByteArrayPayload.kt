/*
 * Holds an optional byte array beside the flag passed to FlagBase.
 */
package flipboard.service

open class ByteArrayPayload(val bytes: ByteArray?, enabled: Boolean) : FlagBase(enabled)
