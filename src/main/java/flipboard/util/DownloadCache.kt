/*
 * Downloads URLs and reads them back from a 32 MiB OkHttp disk cache, using a client derived from
 * the app's shared OkHttp client. The cache and the client are built lazily on first use, and
 * building the cache picks its directory through getCacheDir, which may also delete the directory
 * it did not choose. Callers either fetch on IO threads through the Rx methods, which emit raw
 * bytes with a content type or an open response body, or probe and read the cache alone with
 * FORCE_CACHE requests that never go to the network.
 */
package flipboard.util

import android.content.Context
import android.util.Log
import android.util.Pair
import app.startup.CacheControlInterceptor
import flipboard.service.FlipboardManager
import app.messaging.ValueHolder
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import util.subscribeOnIo
import java.io.File
import java.io.IOException
import app.settings.CacheSettingsFragment
import io.reactivex.rxjava3.core.Observable

object DownloadCache {

    @JvmStatic
    fun clearDiskCache() {
        // Touching diskCache here builds it first if nothing has used it yet.
        diskCache.evictAll()
    }

    private val diskCache: okhttp3.Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val cacheDir = context.getCacheDir("download-cache", true)
        // 32 * 1024 * 1024 is 33,554,432 bytes, the most OkHttp keeps here before it evicts older
        // entries.
        okhttp3.Cache(cacheDir, (32 * 1024 * 1024).toLong())
    }

    private val client: OkHttpClient by lazy {
        val networkManager = FlipboardManager.instance.networkManager
        networkManager.okHttpClient.newBuilder().run {
            // CacheControlInterceptor runs as an application interceptor, so it sees each call
            // once. RequestRebuildInterceptor runs as a network interceptor, so it only sees
            // requests that actually reach the network and not cache hits.
            interceptors().add(CacheControlInterceptor())
            addNetworkInterceptor(RequestRebuildInterceptor())
            cache(diskCache)
            build()
        }
    }

    // Rebuilds each request from its own URL string before passing it on.
    private class RequestRebuildInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val url = request.url.toString()
            request = request.newBuilder().url(url).build()
            return chain.proceed(request)
        }
    }

    // Uses the external directory when it is readable and internal storage is not chosen;
    // optionally deletes the directory that is not used in the background.
    fun Context.getCacheDir(cacheDirName: String, deleteUnusedDir: Boolean): File {
        val cacheLocation = CacheSettingsFragment.getCacheLocation()
        val internalCacheDir = getDir(cacheDirName, Context.MODE_PRIVATE)
        val externalFilesDir = getExternalFilesDir(cacheDirName)
        val externalCacheDir = if (externalFilesDir == null || !externalFilesDir.canRead()) null else externalFilesDir

        val cacheDir: File
        val destroyDir: File?
        if (externalCacheDir == null || cacheLocation == CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            cacheDir = internalCacheDir
            destroyDir = externalCacheDir
        } else {
            cacheDir = externalCacheDir
            destroyDir = internalCacheDir
        }

        if (deleteUnusedDir) {
            FlipboardManager.instance.subscribeFunctionIo {
                destroyDir?.deleteRecursively()
            }
        }

        return cacheDir
    }

    /**
     * Returns null when response.isSuccessful is false, when the body is missing, or when an IOException is
     * thrown. The content type is returned as a string.
     */
    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body ?: return null
                // bytes() reads the whole body into memory; when the server sends no content type,
                // the string becomes "null".
                val bytes = body.bytes()
                val contentType = body.contentType().toString()
                body.close()
                return Pair(bytes, contentType)
            }
            // Unsuccessful responses are closed here to release their connection before null is
            // returned.
            response.close()
        } catch (e: IOException) {
            val logger = FlipLogger.internalLogger
            if (logger.isEnabled) {
                Log.d(
                    if (logger !== FlipLogger.main) FlipLogger.tag + ": " + logger.name else FlipLogger.tag,
                    "getBytes failed for url: $url",
                    e
                )
            }
        }

        return null
    }

    fun getFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        return try {
            // OkHttp answers a FORCE_CACHE request that has no cached entry with a 504 response
            // and an empty body, which the isNotEmpty check turns into null; a cached entry is
            // returned without checking its status.
            val response = client.newCall(
                Request.Builder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .url(url)
                    .build()
            ).execute()
            val body = response.body ?: return null
            val bytes = body.bytes()
            body.close()
            return if (bytes.isNotEmpty()) Pair(bytes, body.contentType()) else null
        } catch (e: IOException) {
            val logger = FlipLogger.internalLogger
            if (logger.isEnabled) {
                Log.d(
                    if (logger !== FlipLogger.main) FlipLogger.tag + ": " + logger.name else FlipLogger.tag,
                    "getFromCache failed for url: $url",
                    e
                )
            }
            null
        }
    }

    @JvmStatic
    fun fetchBytesFromCache(url: String): Pair<ByteArray, MediaType?>? {
        // Uses the lazily built client, so the first call also creates the client and the disk
        // cache.
        return getFromCache(url, client)
    }

    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        return try {
            // A cache miss comes back as an unsuccessful 504 response, so isSuccessful alone tells
            // whether the URL is cached; the body is never read, and the response is closed.
            val response = client.newCall(
                Request.Builder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .url(url)
                    .build()
            ).execute()
            response.close()
            return response.isSuccessful
        } catch (e: IOException) {
            val logger = FlipLogger.internalLogger
            if (logger.isEnabled) {
                Log.d(
                    if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                    "hasInCache failed for url: $url",
                    e
                )
            }
            false
        } catch (iae: IllegalArgumentException) {
            val logger = FlipLogger.internalLogger
            if (logger.isEnabled) {
                Log.d(
                    if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                    "hasInCache failed for url: $url",
                    iae
                )
            }
            false
        }
    }

    /** Download a URL asynchronously.*/
    fun fetchBytesAsync(url: String, client: OkHttpClient) : Observable<ValueHolder<Pair<ByteArray, String>?>> {
        // RxJava streams may not emit null, so a failed download is wrapped in a ValueHolder that
        // holds null instead of ending the stream.
        return Observable.just(url).subscribeOnIo().map {
            ValueHolder<Pair<ByteArray, String>?>(downloadBytes(it, client))
        }
    }

    fun fetchResponseAsync(url: String, client: OkHttpClient): Observable<ResponseBody> {
        // An IOException is printed and rethrown, and a null body becomes a NullPointerException,
        // so either one reaches the subscriber as an error. The emitted body is neither read nor
        // closed here, which leaves both to the subscriber.
        return Observable.just(url).subscribeOnIo().map {
            try {
                client.newCall(Request.Builder().url(it).build()).execute().body ?: throw NullPointerException("response body is null")
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
        }
    }
}
