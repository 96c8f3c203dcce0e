package flipboard.service

import java.util.zip.Deflater
import okio.BufferedSink as d_2
import okio.DeflaterSink as g_2
import okio.buffer
import okhttp3.RequestBody as c0_2
import okhttp3.MediaType as x_2

class GzipRequestBody(private val delegate: c0_2) : c0_2() {
    override fun contentType(): x_2? = delegate.contentType()

    /**
     * Always -1, never the delegate's value, because the bytes written pass through the Deflater
     * below.
     */
    override fun contentLength(): Long = -1

    override fun writeTo(sink: d_2) {
        // use closes the wrapper after delegate.i, even when it throws.
        g_2(
            sink,
            Deflater()
        ).buffer().use {
            delegate.writeTo(it)
        }
    }
}
