package flipboard.service

import flipboard.util.FlipLogger
import io.reactivex.rxjava3.core.Observable

/**
 * The static server files the app reads (v1/static/NAME).
 */
enum class StaticFileInfo(val filename: String) {
    CONTENT_GUIDE("contentGuide.json"),
}

/**
 * One static server file, kept on disk by its RemoteFile. [load] gives the contents the file has
 * now (when ready) and again after each update, as a [ByteArrayPayload] whose flag tells an update.
 */
class StaticFileCache private constructor(private val info: StaticFileInfo) {

    fun load(): Observable<FlagBase> {
        val remoteFile = FlipboardManager.instance.getRemoteCache(info.filename)
        val updates: Observable<FlagBase> = remoteFile.observable.map { ByteArrayPayload(it.readContents(), true) }
        return if (remoteFile.isReady) updates.startWithItem(ByteArrayPayload(remoteFile.readContents(), false)) else updates
    }

    companion object {
        @JvmField
        val log: FlipLogger = FlipLogger.getLog("staticfiles")

        private val caches = HashMap<StaticFileInfo, StaticFileCache>()

        @JvmStatic
        fun get(info: StaticFileInfo): StaticFileCache = synchronized(caches) {
            caches.getOrPut(info) { StaticFileCache(info) }
        }
    }
}
