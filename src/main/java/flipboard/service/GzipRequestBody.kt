package flipboard.service

import java.util.zip.Deflater
import wn.d_2
import wn.g_2
import wn.j0_2
import `in`.c0_2
import `in`.x_2

class GzipRequestBody(private val delegate: c0_2) : c0_2() {
    override fun b(): x_2? = delegate.b()

    /**
     * Always -1, never the delegate's value, because the bytes written pass through the Deflater
     * below.
     */
    override fun a(): Long = -1

    override fun i(sink: d_2) {
        // use closes the wrapper after delegate.i, even when it throws.
        j0_2.c(
            g_2(
                sink,
                Deflater()
            )
        ).use {
            delegate.i(it)
        }
    }
}
