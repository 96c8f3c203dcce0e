/*
 * A ByteArrayPayload whose flag is always passed as false.
 */
package flipboard.service

class RawBytesPayload(bytes: ByteArray?) : ByteArrayPayload(bytes, false)
