/*
 * Collects usage events, groups them into batches, compresses them and posts them over HTTP,
 * keeping failed batches in a local file to retry later. Callers push events through submit onto a
 * serialized subject. The init pipeline collects them until one second passes with no new event,
 * then deflates and uploads that batch. When a send fails, the events are appended to the cache
 * file, one per line. networkBecameAvailable reads and deletes that file on the IO scheduler and
 * sends the contents through the same deflate-and-upload path. Subclasses supply the URL,
 * serialization and parsing, and are told through onUsageEventsSent which events were accepted.
 */
package flipboard.toolbox.usage

import android.content.Context
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import app.messaging.NoOpConsumer
import util.HtmlUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * sendToFirebase defaults to doing nothing; logToServer is only called when failed events cannot
 * be written to the cache file.
 */
abstract class UsageManager protected constructor(
    context: Context,
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (UsageEvent) -> Unit = {},
    private val logToServer: (throwable: Throwable, message: String) -> Unit
) {
    companion object {
        /**
         * The quiet period, in milliseconds, that ends a batch.
         */
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(
            versionName: String,
            buildNumber: Int,
            isBeta: Boolean,
            isDebug: Boolean
        ): String {
            // Example: "4.2", 1234, isBeta true, isDebug false gives "4.2-1234b"; when both flags
            // are set the debug suffix "d" wins because it is checked first.
            return versionName + "-" + buildNumber +
                    when {
                        isDebug -> "d"
                        isBeta -> "b"
                        else -> ""
                    }
        }
    }

    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    // toSerialized lets submit be called from several threads, since a plain PublishSubject must
    // not receive concurrent onNext calls.
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()
    // Running total of request plus response body sizes across all completed uploads; sizes that
    // are unknown count as zero.
    val bytesTransferred = AtomicLong()
    abstract val version: String

    // The default getter throws, so a subclass must override this before any non-empty batch is
    // uploaded.
    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    abstract fun readValues(input: InputStream): List<UsageEvent>

    abstract fun serialize(value: Any?): String
    abstract fun serialize(value: Any?, output: OutputStream)

    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    abstract val productType: UsageEvent.ProductType

    open val appMode: String?
        get() = null

    open val variant: String?
        get() = null
    open val activatedVersion: String?
        get() = null
    open val referringCampaign: String?
        get() = null
    open val network: String?
        get() = null
    open val networkOperatorName: String?
        get() = null
    open val udid: String?
        get() = null
    open val userId: Long
        get() = 0
    open val sessionId: String?
        get() = null
    open val isInDarkTheme: Boolean
        get() = false
    open val fromBriefing: Boolean?
        get() = null
    open val runningExperiments: String?
        get() = null
    open val contentGuideEdition: String?
        get() = null

    // Computed once at construction, so a later daylight-saving switch is not reflected.
    val utcOffsetMinutes: Int = Calendar.getInstance().let {
        val offset = it[Calendar.ZONE_OFFSET] + it[Calendar.DST_OFFSET]
        // The offset is in milliseconds; it is converted to whole minutes, losing any seconds.
        offset / 60 / /*seconds per minute */ 1000 /*milliseconds per second */
    }

    init {
        // Events arriving within GROUPING_TIME of each other are uploaded as one batch.
        val debounce = eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS)
        // The debounced stream acts as the buffer boundary: each time it fires, the events
        // gathered so far are emitted as one list. For example, events at 0, 300 and 700 ms
        // followed by silence become one list of three, emitted at about 1700 ms.
        eventBus.buffer(debounce)
            .map { deflate(it) }
            .subscribe {
                upload(it.first, it.second)
            }
    }

    // Serializes the whole list, URL-encodes it as the form field "data" and compresses the
    // result. It keeps the original list next to the bytes so that upload can cache or recycle
    // those events.
    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val uploadData =
            "data=" + HtmlUtils.urlEncode(serialize(usageEvents))
        val bytes = HtmlUtils.deflate(uploadData.toByteArray())
        return Pair(usageEvents, bytes)
    }

    // Shares a lock with addToCache, so reading and deleting the file cannot interleave with
    // appends, which would lose newly written lines. It returns an empty list when there is no
    // file.
    @Synchronized
    private fun getAndEmptyCache(): List<UsageEvent> {
        var usageEvents = emptyList<UsageEvent>()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use {
                usageEvents = readValues(it).toList()
                // The delete happens only after readValues succeeds; if parsing throws, the file
                // is left in place.
                usageCacheFile.delete()
            }
        }
        return usageEvents
    }

    private fun getSimpleString(usageEvent: UsageEvent): String {
        val kind = usageEvent.event_category
        val name = usageEvent.event_action
        return "$kind/$name"
    }

    private fun upload(usageEvents: List<UsageEvent>, bytes: ByteArray) {
        // An empty batch, such as one from an empty cache, sends no request.
        if (usageEvents.isEmpty()) {
            return
        }

        val request = Request.Builder()
            .url(usageUrl)
            .header("Content-Encoding", "deflate")
            .post(
                bytes.toRequestBody(
                    "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()
                )
            )
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On a network failure, events go back into the file until the next
                // networkBecameAvailable call.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }
                // contentLength is -1 when unknown, so it is clamped to 0. For example, a 512-byte
                // request with an unknown response length adds 512.
                val requestBodyLength = max(0L, response.request.body?.contentLength() ?: -1L)
                val responseBodyLength = max(0L, response.body?.contentLength() ?: -1L)
                bytesTransferred.addAndGet(requestBodyLength + responseBodyLength)
                UsageEvent.recycle(usageEvents)
                // Closing the body releases the connection back to OkHttp.
                response.body?.close()
            }
        })
    }

    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            // The file is opened in append mode, one serialized event per line, which is the
            // layout readValues reads back.
            FileOutputStream(usageCacheFile, true).use {
                for (usageEvent in usageEvents) {
                    serialize(usageEvent, it)
                    it.write('\n'.code)
                }
            }
        } catch (e: IOException) {
            // If writing fails, the events are dropped; only their count and category/action names
            // are reported.
            val count = usageEvents.size
            val events = usageEvents.map { getSimpleString(it) }
            logToServer(e, "Missed $count events: $events")
        }
    }

    fun networkBecameAvailable() {
        // just(1) is only a trigger, so the file read and compression run on the IO scheduler
        // instead of the caller's thread.
        Observable.just(1)
            .subscribeOn(Schedulers.io())
            .map { getAndEmptyCache() }
            .map { deflate(it) }
            .doOnNext { upload(it.first, it.second) }
            .subscribe(NoOpConsumer())
    }

    /**
     * Submit a usage event to the UsageManager
     */
    fun submit(usageEvent: UsageEvent, toFirebase: Boolean) {
        // Every event enters the batching pipeline; it goes to Firebase only when the flag is set.
        eventBus.onNext(usageEvent)
        if (toFirebase) {
            sendToFirebase(usageEvent)
        }
    }
}
