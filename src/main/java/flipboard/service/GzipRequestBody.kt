/*
 * Compresses a wrapped RequestBody's bytes through a Deflater as they are written and keeps its
 * media type; length is -1 since the compressed size is unknown beforehand.
 */
package flipboard.service

import java.util.zip.Deflater
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import okhttp3.RequestBody
import okhttp3.MediaType

class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = -1

    override fun writeTo(sink: BufferedSink) {
        DeflaterSink(
            sink,
            Deflater()
        ).buffer().use {
            delegate.writeTo(it)
        }
    }
}
