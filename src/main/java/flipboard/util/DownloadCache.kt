package flipboard.util

import android.content.Context
import android.util.Log
import android.util.Pair
import app.startup.CacheControlInterceptor
import extensions.Util
import extensions.subscribeOnIoSafe
import flipboard.service.FlipboardManager
import app.messaging.ValueHolder
import `in`.b0_2
import `in`.c_2
import `in`.d0_2
import `in`.d_2
import `in`.e0_2
import `in`.w_2
import `in`.x_2
import `in`.z_2
import java.io.File
import java.io.IOException
import app.settings.CacheSettingsFragment
import io.reactivex.rxjava3.core.Observable as l_2

object DownloadCache {

    /**
     * Calling this creates the lazy cache first if it has not been used yet.
     */
    @JvmStatic
    fun clearDiskCache() {
        diskCache.c()
    }

    /**
     * Created on first use, with the limit 32 * 1024 * 1024 = 33,554,432. Building it also cleans
     * out the unused cache directory in the background.
     */
    private val diskCache: c_2 by lazy {
        val context = FlipboardManager.instance.appContext
        val cacheDir = context.getCacheDir("download-cache", true)
        c_2(cacheDir, (32 * 1024 * 1024).toLong())
    }

    /**
     * Created on first use, which also creates the disk cache.
     */
    private val client: z_2 by lazy {
        val networkManager = FlipboardManager.instance.networkManager
        networkManager.okHttpClient.D().run {
            L().add(CacheControlInterceptor())
            a(RequestRebuildInterceptor())
            c(diskCache)
            b()
        }
    }

    // Rebuilds each request from its own URL string before passing it on.
    private class RequestRebuildInterceptor : w_2 {
        override fun a(chain: w_2.a_2): d0_2 {
            var request = chain.l()
            val url = request.k().toString()
            request = request.i().s(url).b()
            return chain.a(request)
        }
    }

    // Uses the external directory when it is readable and internal storage is not chosen;
    // optionally deletes the directory that is not used in the background.
    fun Context.getCacheDir(cacheDirName: String, deleteUnusedDir: Boolean): File {
        val cacheLocation = CacheSettingsFragment.cacheLocation
        val internalCacheDir = getDir(cacheDirName, Context.MODE_PRIVATE)
        val externalFilesDir = getExternalFilesDir(cacheDirName)
        // An external directory that exists but cannot be read is treated as absent, so internal
        // storage is used.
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

        // When no readable external directory exists, destroyDir is null and is passed on as null.
        if (deleteUnusedDir) {
            FlipboardManager.instance.subscribeFunctionIo {
                Util.deleteDirectory(destroyDir)
            }
        }

        return cacheDir
    }

    /**
     * Returns null when response.o() is false, when the body is missing, or when an IOException is
     * thrown. The content type is returned as a string.
     */
    private fun downloadBytes(url: String, client: z_2): Pair<ByteArray, String>? {
        try {
            val request = b0_2.a_2().s(url).b()
            val response = client.a(request).k()
            if (response.o()) {
                val body = response.a() ?: return null
                val bytes = body.c()
                val contentType = body.j().toString()
                body.close()
                return Pair(bytes, contentType)
            }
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

    /**
     * An empty body is treated as not cached and gives null, as does an IOException.
     */
    fun getFromCache(url: String, client: z_2): Pair<ByteArray, x_2>? {
        return try {
            val response = client.a(
                b0_2.a_2()
                    .c(d_2.p)
                    .s(url)
                    .b()
            ).k()
            val body = response.a() ?: return null
            val bytes = body.c()
            body.close()
            return if (bytes.isNotEmpty()) Pair(bytes, body.j()) else null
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
    fun fetchBytesFromCache(url: String): Pair<ByteArray, x_2>? {
        // Uses this object's client, so the disk cache configured above is consulted.
        return getFromCache(url, client)
    }

    /**
     * An IllegalArgumentException raised while building or running the request is reported as
     * false instead of escaping to the caller.
     */
    fun hasInCache(url: String, client: z_2): Boolean {
        return try {
            val response = client.a(
                b0_2.a_2()
                    .c(d_2.p)
                    .s(url)
                    .b()
            ).k()
            response.close()
            return response.o()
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
    fun fetchBytesAsync(url: String, client: z_2) : l_2<ValueHolder<Pair<ByteArray, String>>> {
        // downloadBytes returns null instead of throwing, so a failed download arrives as a
        // ValueHolder wrapping null rather than as an error.
        return l_2.d0(url).subscribeOnIoSafe().e0 {
            ValueHolder(downloadBytes(it, client))
        }
    }

    fun fetchResponseAsync(url: String, client: z_2): l_2<e0_2> {
        return l_2.d0(url).subscribeOnIoSafe().e0 {
            // Unlike fetchBytesAsync, errors propagate. An IOException is printed and rethrown,
            // and a missing body raises NullPointerException.
            try {
                client.a(b0_2.a_2().s(it).b()).k().a() ?: throw NullPointerException("response body is null")
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
        }
    }
}
