/*
 * A named thread that writes a string map as JSON to a file. It must be started with start() so
 * that the write happens off the caller's thread.
 */
package flipboard.service

import json.writeJson
import java.io.File

class StringsWriterThread(
    private val strings: Map<String, Any?>,
    private val file: File
) : Thread("write-localized-dynamicstrings") {
    override fun run() {
        writeJson(
            this.strings,
            this.file
        )
    }
}
