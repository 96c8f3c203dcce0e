/*
 * ByteArrayPayload subclass passing the bytes and gzip flag through unchanged.
 */
package flipboard.service

class ByteArrayBody(bytes: ByteArray, useGzipEncoding: Boolean) :
    ByteArrayPayload(bytes, useGzipEncoding)
