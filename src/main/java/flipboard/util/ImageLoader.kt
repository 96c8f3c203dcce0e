/*
 * Loads images through Picasso and a shared OkHttp client, and hands out mutable request builders
 * that collect a source (URL, Image or ValidImage), sizing, placeholder and bitmap config before
 * loading. A request can be loaded into an ImageView or FLMediaView, or returned as a Bitmap,
 * bytes, a blocking result or a response stream. With a media view, a GIF URL is decoded into a
 * MovieDrawable, and a failed GIF load falls back to a static image. With a media view, network
 * available and on-demand not disabled, the image loads only if it is already on disk; otherwise
 * the placeholder is shown and the media view keeps the request to load later. The GIF maps share
 * the movieCache lock, and the Picasso singleton is installed when this object is first
 * initialized.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.flipboard.data.models.ValidImage
import com.jakewharton.rxbinding3.view.attaches
import com.jakewharton.rxbinding3.view.layoutChangeEvents
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import commons.FileUtils
import dk.StringUtils
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import res.ViewIds
import rxsupport.BaseObserver
import rxsupport.NoOpObserver
import rxsupport.RxViewBinder
import app.messaging.ValueHolder
import app.settings.CacheSettingsFragment
import app.startup.CacheControlInterceptor
import app.startup.CircleTransform
import app.startup.CrashReporter
import app.startup.FocusCropTransformation
import app.startup.ImageSource
import app.startup.SelectionInfo
import app.startup.ValidImageSource
import util.bindToView

object ImageLoader {
    /**
     * The disk cache size is the configured megabytes with a floor of 32. For example, a setting
     * of 10 gives 32 * 1024 * 1024 = 33554432 bytes, and a setting of 100 gives 104857600 bytes.
     */
    private val DiskCacheProvider: () -> Cache = {
        val context = FlipboardManager.instance.appContext
        val cacheDir = with(DownloadCache) { context.getCacheDir("image-download-cache", true) }
        Cache(cacheDir, (Math.max(32, CacheSettingsFragment.getCacheSize().sizeMegabytes) * 1024 * 1024).toLong())
    }
    /**
     * Starts from the app's shared network client, so it keeps that client's settings. Reading
     * diskCache here forces the disk cache to be created. OkHttp runs network interceptors only
     * for requests that reach the network, not for responses served from the cache.
     */
    private val HttpClientProvider: () -> OkHttpClient = {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.cache(diskCache)
        builder.networkInterceptors().add(CacheControlInterceptor())
        builder.addNetworkInterceptor(RewriteUrlInterceptor())
        builder.build()
    }
    /**
     * Preference flag written after the old cache directory is deleted, so the deletion runs once
     * per install.
     */
    private const val clearedCacheFlagKey = "has_cleared_old_glide_cache"
    /**
     * Both lazies are created in init, because init reads httpClient to build the Picasso
     * downloader.
     */
    private val diskCache: Cache by lazy(DiskCacheProvider)
    val httpClient: OkHttpClient by lazy(HttpClientProvider)

    // Shared Picasso caches/state
    private lateinit var memoryCache: LruCache
    /**
     * Picasso keeps only weak references to Target objects. This set holds the bitmap targets
     * strongly until they load, fail or are cancelled, so they are not collected mid-request.
     */
    private val pendingTargets = LinkedHashSet<Target>()

    // GIF caches
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * One shared in-flight download per GIF URL. The entry is removed when the download ends or
     * its last subscriber disposes.
     */
    val observableCache: MutableMap<String, Observable<Drawable>> = ArrayMap()
    /**
     * Logger for GIF debug messages; every message below is built only when it is enabled.
     */
    val gifLoadingConfig = FlipLogger.create("gif_loading")

    init {
        val manager = FlipboardManager.instance
        val context = manager.appContext
        // The in-memory bitmap cache is kept here so clearMemoryCache can empty it.
        memoryCache = LruCache(context)
        val picasso = Picasso.Builder(context)
            .memoryCache(memoryCache)
            .downloader(OkHttp3Downloader(httpClient))
            .build()
        // Picasso allows its singleton to be set only once, before the first Picasso.get(). This
        // object therefore has to be initialized before any other code asks Picasso for its
        // instance.
        Picasso.setSingletonInstance(picasso)

        // One-time removal of the old disk cache directory
        if (!manager.getPreferences().getBoolean(clearedCacheFlagKey, false)) {
            // The deletion runs one second later on the manager's scheduler. The flag is written
            // only after the delete, so if the process dies first, the delete runs again on the
            // next start.
            manager.scheduleDelayed(1000) {
                // When there is no cache directory, nothing is deleted, but the flag is still set.
                context.cacheDir?.let { FileUtils.deleteRecursively(File(it, "image_manager_disk_cache")) }
                manager.getPreferences().edit().putBoolean(clearedCacheFlagKey, true).apply()
            }
        }
    }

    /**
     * Empties the OkHttp disk cache. An IOException or InterruptedException is only logged, at
     * debug level, when the default logger is enabled.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            val logger = FlipLogger.defaultLogger
            if (logger.isEnabled)
                Log.d(
                    if (logger === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${logger.name}",
                    "And exception occurred when clearing image disk cache",
                    e
                )
        } catch (e2: InterruptedException) {
            val logger = FlipLogger.defaultLogger
            if (logger.isEnabled)
                Log.d(
                    if (logger === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${logger.name}",
                    "And exception occurred when clearing image disk cache",
                    e2
                )
        }
    }

    @JvmStatic
    fun clearMemoryCache() {
        // Clears only Picasso's memory cache; disk entries stay.
        memoryCache.clear()
    }

    /**
     * Each call returns a new builder. Its configuration methods change that builder and return
     * it, so settings from one load are kept if the builder is reused.
     */
    @JvmStatic
    fun createRequestFactory(application: Context): ImageRequestFactory = ImageRequestImpl(application)

    /**
     * Each configuration method writes a field, and the loading methods read them. A URL comes
     * from requestInfo when one is set and gives a value, otherwise from fallbackUrl.
     */
    private class ImageRequestImpl(private val context: Context) : ImageRequest {
        private var fallbackUrl: String? = null
        // Set by fromImage or fromValidImage; null when the source is a plain URL.
        private var requestInfo: SelectionInfo? = null
        // Zero means no resource placeholder; only positive ids are used.
        private var placeholderRes: Int = 0
        private var placeholder: Drawable? = null
        private var fadeEnabled: Boolean = true
        private var noFadeFlag: Boolean = false
        private var scaleType: ImageView.ScaleType? = null
        // These three are set by resize, resizeToOriginal and circleCrop. They feed only
        // CircleTransform, not Picasso's own resize.
        private var resizeSet: Boolean = false
        private var resizeWidth: Int = 0
        private var resizeHeight: Int = -1
        // When false, a media view with a GIF URL takes the GIF decoding path.
        private var skipGifLoading: Boolean = false
        private var disableOnDemandFlag: Boolean = false
        private var argb8888: Boolean = false
        // Set by intoMediaView and observeIntoView. It enables on-demand loading and GIF loading,
        // and it sets the request priority.
        var mediaView: FLMediaView? = null
            private set

        // With a focus point and no explicit scale type, the image is cropped around that point,
        // and both sizes must be positive or require throws IllegalArgumentException. Otherwise
        // the image is resized without ever enlarging it. For example, FIT_CENTER at 300x200
        // becomes resize(300, 200).onlyScaleDown().centerInside(). Other scale types get the
        // resize only.
        private fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val focusPoint = requestInfo?.point
            if (focusPoint != null && scaleType == null) {
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                creator.transform(FocusCropTransformation(width, height, focusPoint))
            } else {
                creator.resize(width, height).onlyScaleDown()
                when (scaleType) {
                    null, ImageView.ScaleType.CENTER_CROP -> creator.centerCrop()
                    ImageView.ScaleType.FIT_CENTER -> creator.centerInside()
                    else -> {
                    }
                }
            }
        }

        // Lets the source choose a URL suited to the given size, falling back to the plain URL.
        private fun resolveUrlForSize(width: Int, height: Int): String? {
            return requestInfo?.substring(width, height) ?: fallbackUrl
        }

        // Size-independent URL of the source; the GIF path uses it.
        private fun resolveDefaultUrl(): String? {
            return requestInfo?.text ?: fallbackUrl
        }

        // With no media view the priority is NORMAL. A media view visible on screen gets HIGH and
        // a hidden one gets LOW, so on-screen images are fetched first.
        private fun getPriority(): Picasso.Priority {
            val hasViewport = mediaView?.isVisibleOnScreen() ?: true
            return when {
                mediaView == null -> Picasso.Priority.NORMAL
                hasViewport -> Picasso.Priority.HIGH
                else -> Picasso.Priority.LOW
            }
        }

        // Picks the URL for the full screen size, so the same request resolves to the same URL
        // whatever view it targets.
        private fun resolveUrl(): String? {
            return requestInfo?.substring(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) ?: fallbackUrl
        }

        // The disk-cache check runs on an IO thread and the result is handled on the main thread.
        // A cached image loads at once. Otherwise the view gets its placeholder and the media view
        // is handed this request to load later, and the stream emits the view right away.
        private fun loadWithOnDemand(url: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> =
            Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map { DownloadCache.hasInCache(it, ImageLoader.httpClient) }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { if (it) startLoading(imageView) else {
                    showPlaceholder(imageView)
                    mediaView.setOnDemandImageUrl(this)
                    Observable.just<View>(imageView)
                } }

        // Builds the Picasso request used by asBitmap. The target emits exactly one bitmap and
        // completes, or errors. In both cases it removes itself from pendingTargets.
        private fun submitRequest(url: String, d: ImageRequestImpl, width: Int, height: Int, emitter: ObservableEmitter<Bitmap>) {
            val creator = Picasso.get().load(url).priority(d.getPriority())
            d.applyResize(width, height, creator)
            if (d.resizeSet) {
                creator.transform(CircleTransform(d.resizeWidth, d.resizeHeight))
            }
            creator.config(if (d.argb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            val target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    emitter.onNext(bitmap)
                    emitter.onComplete()
                    pendingTargets.remove(this)
                }

                override fun onBitmapFailed(e: Exception, drawable: Drawable?) {
                    emitter.onError(e)
                    pendingTargets.remove(this)
                }

                override fun onPrepareLoad(drawable: Drawable?) {}
            }
            // Disposing the subscriber cancels the Picasso request and drops the strong reference
            // to the target.
            emitter.setCancellable { cancelTarget(target) }
            pendingTargets.add(target)
            // Picasso's into(Target) must be called on the main thread.
            FlipboardManager.instance.runOnMainThread { creator.into(target) }
        }

        // Cancellation can be triggered from any thread, so it is posted to the main thread, where
        // Picasso expects it.
        private fun cancelTarget(target: Target) {
            FlipboardManager.instance.runOnMainThread {
                Picasso.get().cancelRequest(target)
                pendingTargets.remove(target)
            }
        }

        // The caller must make sure the view already has a nonzero size, because that size selects
        // the URL and the resize. The placeholder is chosen in order: an explicit drawable, then a
        // resource id, then the first offset colour of the source. Without an emitter the load is
        // not observed.
        private fun loadInto(view: ImageView, emitter: ObservableEmitter<View>?) {
            val info = requestInfo
            val creator = Picasso.get().load(resolveUrlForSize(view.getWidth(), view.getHeight())).priority(getPriority())
            applyResize(view.getWidth(), view.getHeight(), creator)
            when {
                placeholder != null -> creator.placeholder(placeholder!!)
                placeholderRes > 0 -> creator.placeholder(placeholderRes)
                info != null && info.offsets?.isNotEmpty() == true -> creator.placeholder(ColorDrawable(info.offsets!![0]))
            }
            if (!fadeEnabled) creator.noFade()
            if (resizeSet) {
                creator.transform(CircleTransform(resizeWidth, resizeHeight))
            }
            // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. A 1000x1000 image therefore
            // takes about 2 MB instead of 4 MB, at the cost of transparency.
            creator.config(if (argb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

            if (emitter != null) {
                creator.into(view, object : Callback {
                    override fun onSuccess() {
                        emitter.onNext(view)
                        emitter.onComplete()
                    }

                    override fun onError(e: Exception) {
                        emitter.onError(e)
                    }
                })
            } else {
                creator.into(view)
            }
        }

        // A missing URL becomes an error. Otherwise the load waits until the view has a size,
        // either at once or after an attach event, and starts exactly once.
        private fun loadImageObservable(view: ImageView): Observable<View> {
            val url = resolveUrl()
            if (url == null) {
                return Observable.error(RuntimeException("No valid image to load"))
            }
            // The emitter of an earlier load on the same view is kept in a view tag. Completing it
            // ends that older stream before this one takes over.
            val previous = view.getTag(ViewIds.tagSubscriber) as Emitter<*>?
            previous?.onComplete()
            var holder: ObservableEmitter<View>? = null
            return Observable.just(view)
                .mergeWith(Observable.fromPublisher(view.attaches().toFlowable(io.reactivex.BackpressureStrategy.LATEST)).map { view })
                .filter { it.getWidth() > 0 && it.getHeight() > 0 }
                .take(1)
                .flatMap { target ->
                    Observable.create<View> { emitter ->
                        holder = emitter
                        view.setTag(ViewIds.tagSubscriber, emitter)
                        loadInto(target, emitter)
                    }
                }
                .doOnDispose {
                    // The tag is cleared only if it still holds this load's emitter, so disposing
                    // an old load does not wipe out a newer one.
                    if (holder === view.getTag(ViewIds.tagSubscriber)) {
                        view.setTag(ViewIds.tagSubscriber, null)
                    }
                }
                .bindToView(view)
        }

        // GIF decoding is tried only with a media view and a GIF URL. Any GIF error falls back to
        // a normal bitmap load of the same view.
        private fun startLoading(view: ImageView): Observable<View> =
            if (!skipGifLoading && mediaView != null && isGifUrl) {
                loadGifObservable(view)
                    .bindToView(view)
                    .onErrorResumeNext(Function<Throwable, ObservableSource<out View>> { loadImageObservable(view) })
            } else {
                loadImageObservable(view)
            }

        // The placeholder is shown and the progress reset before the URL is checked, so even a
        // failed GIF load leaves the view in its loading state.
        private fun loadGifObservable(view: ImageView): Observable<View> {
            when {
                placeholder != null -> view.setImageDrawable(placeholder)
                placeholderRes > 0 -> view.setImageResource(placeholderRes)
            }
            mediaView?.setDownloadProgress(0f)
            // Creating the updater tags the image view with it, which silences any earlier updater
            // on that view.
            val progressUpdater = mediaView?.let { ProgressUpdater(it, view) }
            val gifUrl = resolveDefaultUrl() ?: return Observable.error(NullPointerException("gifUrl is null"))

            var existing: MovieDrawable? = null
            // A Movie still held weakly in memory is wrapped in a new drawable, so no download is
            // needed.
            synchronized(movieCache) {
                movieCache.get(gifUrl)?.get()?.let {
                    existing = MovieDrawable(it)
                }
            }
            val gifObservable: Observable<Drawable>
            if (existing != null) {
                if (gifLoadingConfig.isEnabled) Log.d(
                    if (gifLoadingConfig === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${gifLoadingConfig.name}",
                    "Already had drawable for url: $gifUrl"
                )
                gifObservable = Observable.just(existing!!)
            } else {
                synchronized(movieCache) {
                    // One shared download stream exists per URL. Decoding runs on the computation
                    // scheduler and results arrive on the main thread. Because of share(), the
                    // entry leaves the map when the download terminates or its last subscriber
                    // disposes, and later subscribers then start a fresh download.
                    gifObservable = observableCache[gifUrl]
                        ?: DownloadCache.fetchResponseAsync(gifUrl, httpClient)
                            .observeOn(Schedulers.computation())
                            .map<Drawable> { decodeMovie(it, progressUpdater, gifUrl) }
                            .doOnDispose { removeGifObservable(gifUrl) }
                            .doOnTerminate { removeGifObservable(gifUrl) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .share()

                    if (gifLoadingConfig.isEnabled) Log.d(
                        if (gifLoadingConfig === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${gifLoadingConfig.name}",
                        "Caching observable for url: $gifUrl, ${observableCache.size} cached"
                    )
                    observableCache[gifUrl] = gifObservable
                }
            }
            return gifObservable
                .doOnNext { drawable ->
                    if (gifLoadingConfig.isEnabled) Log.d(
                        if (gifLoadingConfig === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${gifLoadingConfig.name}",
                        "Got result for url: $gifUrl"
                    )
                    // An animated drawable starts only when its media view, if any, is on screen
                    // and the image view itself is visible. The enclosing FlippingContainer is
                    // refreshed, and progress is set to complete.
                    view.setImageDrawable(drawable)
                    if (drawable is Animatable) {
                        val mediaVisible = mediaView?.let { media ->
                            val visible = media.isVisibleOnScreen()
                            StringUtils.getParentOfType(media, FlippingContainer::class.java)?.refresh()
                            media.setDownloadProgress(1f)
                            visible
                        } ?: true
                        val viewVisible = mediaVisible && StringUtils.isViewVisible(view)
                        if (viewVisible) {
                            (drawable as Animatable).start()
                        }
                    }
                }
                .map { view }
        }

        // Wraps the body's source to count bytes as Movie reads it. For example, 250000 bytes read
        // of a 1000000-byte body reports 0.25. Progress is reported only when the content length
        // is known. A null movie or a zero duration throws, which sends callers to the
        // static-image fallback.
        private fun decodeMovie(result: ResponseBody, progressUpdater: ProgressUpdater?, url: String): MovieDrawable {
            // Counts the bytes read so far to report download progress
            val movie = Movie.decodeStream((object : ForwardingSource(result.source()) {
                private var bytesRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    // A read of -1 marks the end of the stream and adds nothing to the count.
                    bytesRead += if (read != -1L) read else 0L
                    if (result.contentLength() > 0) progressUpdater?.updateProgress(bytesRead.toFloat() / result.contentLength())
                    return read
                }
            }).buffer().inputStream())
            FileUtils.closeQuietly(result)
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            }
            synchronized(movieCache) {
                if (gifLoadingConfig.isEnabled) Log.d(
                    if (gifLoadingConfig === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${gifLoadingConfig.name}",
                    "Saving Movie to weak cache for url: $url"
                )
                // Only a weak reference is cached, so the Movie can be collected once no drawable
                // uses it.
                movieCache.put(url, WeakReference<Movie>(movie))
            }
            return MovieDrawable(movie)
        }

        // Runs under the same lock as the lookups in loadGifObservable, so a lookup and a removal
        // cannot interleave.
        private fun removeGifObservable(url: String) {
            synchronized(movieCache) {
                observableCache.remove(url)
                if (gifLoadingConfig.isEnabled) Log.d(
                    if (gifLoadingConfig === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${gifLoadingConfig.name}",
                    "Unsubscribed, removing observable, for url: $url, ${observableCache.size} left"
                )
            }
        }

        // Uses the same placeholder order as loadInto. With no placeholder configured, the view is
        // cleared so its previous image does not stay.
        private fun showPlaceholder(view: ImageView) {
            val info = requestInfo
            when {
                placeholder != null -> view.setImageDrawable(placeholder)
                placeholderRes > 0 -> view.setImageResource(placeholderRes)
                info != null && info.offsets?.isNotEmpty() == true -> view.setImageDrawable(ColorDrawable(info.offsets!![0]))
                else -> view.setImageDrawable(null)
            }
        }

        override fun disableOnDemand(): ImageRequest {
            this.disableOnDemandFlag = true
            return this
        }

        override fun fitCenter(): ImageRequest {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        override fun centerCrop(): ImageRequest {
            this.scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun resizeToOriginal(): ImageRequest {
            // Records a resize of 0 by -1, which only reaches CircleTransform.
            return resize(0, -1)
        }

        override fun resize(width: Int, height: Int): ImageRequest {
            this.resizeSet = true
            this.resizeWidth = width
            this.resizeHeight = height
            return this
        }

        override fun noFade(): ImageRequest {
            this.noFadeFlag = true
            this.fadeEnabled = false
            return this
        }

        // Only sources whose isVisible is false, or plain URLs, are checked. MimeTypeMap takes the
        // extension from the URL, and the comparison is case-sensitive, so only lowercase "gif"
        // matches.
        val isGifUrl: Boolean
            get() = if ((requestInfo?.isVisible ?: false).not()) {
                MimeTypeMap.getFileExtensionFromUrl(resolveDefaultUrl()) == "gif"
            } else {
                false
            }

        override fun placeholderResId(resId: Int): ImageRequest {
            this.placeholderRes = resId
            return this
        }

        override fun placeholder(drawable: Drawable): ImageRequest {
            this.placeholder = drawable
            return this
        }

        override fun useArgb8888(): ImageRequest {
            this.argb8888 = true
            return this
        }

        // The circle transform goes with every resized request, so a circle crop is a resize to
        // the original size.
        override fun circleCrop(): ImageRequest = resizeToOriginal()

        // Both sizes must be positive. The require message block also logs the bad size when the
        // main logger is enabled.
        override fun asBitmap(width: Int, height: Int): Observable<Bitmap> {
            require(width > 0 && height > 0) {
                if (FlipLogger.main.isEnabled) {
                    Log.e(FlipLogger.tag, "Width and height are ${width}x$height")
                }
                "Width and height must be > 0"
            }
            // A missing URL is printed, sent to the crash reporter and returned as an error
            // stream.
            val url = resolveUrl() ?: run {
                RuntimeException("No valid image to load").apply {
                    printStackTrace()
                    CrashReporter.reportThrowable(this, null)
                }.let { return Observable.error(it) }
            }
            val d = this
            return Observable.create<Bitmap> { emitter ->
                d.submitRequest(url, d, width, height, emitter)
            }.subscribeOn(AndroidSchedulers.mainThread())
        }

        // Returns null instead of a stream when no URL resolves.
        override fun asBytes(): Observable<ValueHolder<Pair<ByteArray, String>?>>? {
            val url = resolveUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            }
            return DownloadCache.fetchBytesAsync(url, httpClient)
        }

        override fun intoMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.getOrCreateImageView())
        }

        override fun fromValidImage(validImage: ValidImage?): ImageLoader.ImageRequest {
            requestInfo = validImage?.let { ValidImageSource(it) }
            return this
        }

        // Resolves the URL for the given size and checks the disk cache on the calling thread. It
        // returns false when there is no URL.
        override fun isCached(width: Int, height: Int): Boolean =
            resolveUrlForSize(width, height)?.let { DownloadCache.hasInCache(it, httpClient) } ?: false

        override fun fromImage(image: Image?): ImageLoader.ImageRequest {
            this.requestInfo = image?.let { ImageSource(it) }
            return this
        }

        // fitCenter sets a scale type, so applyResize skips the focus crop. onlyScaleDown keeps
        // the image at its own size rather than enlarging it toward Integer.MAX_VALUE.
        override fun maxSize(): Observable<Bitmap> {
            return fitCenter().asBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        // Reads from the cache on the calling thread; returns null when no URL resolves.
        override fun loadBlocking(): Pair<ByteArray, MediaType?>? =
            resolveUrl()?.let { DownloadCache.getFromCache(it, httpClient) }

        override fun observeIntoView(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            return loadWithOnDemandOrView(mediaView.getOrCreateImageView())
        }

        // Unlike into, this returns a stream the caller must subscribe to. The image size is
        // passed to the media view first. A null or blank URL shows the placeholder and emits the
        // view at once.
        private fun loadWithOnDemandOrView(view: ImageView): Observable<View> {
            val mediaView = this.mediaView
            val info = requestInfo
            if (info != null && mediaView != null) {
                mediaView.setImageSize(info.count, info.index)
            }
            val url = resolveUrl()
            if (url != null && !url.isBlank()) {
                return if (mediaView != null && !disableOnDemandFlag && FlipboardManager.instance.networkManager.isNetworkAvailable) {
                    loadWithOnDemand(url, view, mediaView)
                } else {
                    startLoading(view)
                }
            }
            showPlaceholder(view)
            return Observable.just<View>(view)
        }

        // Returns the raw response body; the subscriber must close it.
        override fun openStream(): Observable<ResponseBody> =
            resolveUrl()?.let { DownloadCache.fetchResponseAsync(it, httpClient) } ?: Observable.error(NullPointerException("url is null"))

        override fun fromUrl(url: String?): ImageLoader.ImageRequest {
            this.fallbackUrl = url
            return this
        }

        // Cases are tried in order: on-demand loading, then GIF decoding, then an immediate load
        // when the view is already sized. Failing all of those, the first layout that gives the
        // view a size starts the load. Errors from the first two cases are only printed.
        override fun into(imageView: ImageView) {
            val info = requestInfo
            if (info != null) {
                mediaView?.setImageSize(info.count, info.index)
            }
            val url = resolveUrl()
            val mediaView = this.mediaView
            when {
                // This case is checked first, so with network available and on-demand enabled, a
                // media-view request always starts with the disk-cache check.
                url != null && mediaView != null && !disableOnDemandFlag && FlipboardManager.instance.networkManager.isNetworkAvailable ->
                    loadWithOnDemand(url, imageView, mediaView).subscribe(ErrorLoggingObserver())
                !skipGifLoading && mediaView != null && isGifUrl ->
                    loadGifObservable(imageView)
                        .bindToView(imageView)
                        .onErrorResumeNext(Function<Throwable, ObservableSource<out View>> { loadImageObservable(imageView) })
                        .subscribe(ErrorLoggingObserver())
                imageView.getWidth() > 0 && imageView.getHeight() > 0 -> loadInto(imageView, null)
                else -> {
                    // Wait for the first layout that gives the view a size
                    Observable.fromPublisher(imageView.layoutChangeEvents().toFlowable(io.reactivex.BackpressureStrategy.LATEST))
                        .filter { imageView.getWidth() > 0 && imageView.getHeight() > 0 }
                        .firstElement()
                        .doOnSuccess { loadInto(imageView, null) }
                        .compose(RxViewBinder.bindTo(imageView))
                        .subscribe(NoOpObserver())
                }
            }
        }
    }

    private class RewriteUrlInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val rewrittenUrl = request.url.toString()
            return chain.proceed(
                request.newBuilder()
                    .url(rewrittenUrl)
                    .build()
            )
        }
    }

    /**
     * Observer for loads started by into that nobody else observes; errors are only printed.
     */
    class ErrorLoggingObserver : BaseObserver<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Carries download progress from the decoding thread to the media view on the main thread. The
     * updater tags its image view, and only the updater currently in the tag posts progress.
     */
    class ProgressUpdater(private var mediaView: FLMediaView?, private var imageView: ImageView?) : Runnable {
        private var progress = 0f

        init {
            imageView?.setTag(ViewIds.tagProgressUpdater, this)
        }

        fun updateProgress(progress: Float) {
            if (mediaView != null) {
                // Stop updating once another request has taken over the view
                if (imageView?.getTag(ViewIds.tagProgressUpdater) === this) {
                    // Each update overwrites the stored value, so a post that runs late shows the
                    // newest progress.
                    this.progress = progress
                    FlipboardManager.instance.postToMainThread(this)
                } else {
                    // Once another request has re-tagged the view, both references are dropped and
                    // later calls do nothing.
                    mediaView = null
                    imageView = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }

    /**
     * Narrows the factory's configuration methods to return ImageRequest, so chains keep the full
     * request type. It is also an OnDemandImage, which lets a media view hold the request and load
     * it later.
     */
    interface ImageRequest : ImageRequestFactory, FLMediaView.OnDemandImage {
        fun disableOnDemand(): ImageRequest
        override fun circleCrop(): ImageRequest
        override fun fitCenter(): ImageRequest
        fun centerCrop(): ImageRequest
        override fun resizeToOriginal(): ImageRequest
        fun resize(width: Int, height: Int): ImageRequest
        fun noFade(): ImageRequest
        fun isCached(width: Int, height: Int): Boolean
        fun maxSize(): Observable<Bitmap>
        fun asBitmap(width: Int, height: Int): Observable<Bitmap>
        override fun placeholder(drawable: Drawable): ImageRequest
        override fun placeholderResId(resId: Int): ImageRequest
        override fun into(imageView: ImageView)
        fun intoMediaView(mediaView: FLMediaView)
        fun asBytes(): Observable<ValueHolder<Pair<ByteArray, String>?>>?
        fun loadBlocking(): Pair<ByteArray, MediaType?>?
        fun observeIntoView(mediaView: FLMediaView): Observable<View>
        fun openStream(): Observable<ResponseBody>
    }

    /**
     * Configuration shared with ImageRequest. The from methods set the image source and return the
     * full request that performs the load.
     */
    interface ImageRequestFactory {
        fun fitCenter(): ImageRequestFactory
        fun placeholder(drawable: Drawable): ImageRequestFactory
        fun placeholderResId(resId: Int): ImageRequestFactory
        fun resizeToOriginal(): ImageRequestFactory
        fun fromUrl(url: String?): ImageRequest
        fun fromValidImage(validImage: ValidImage?): ImageRequest
        fun fromImage(image: Image?): ImageRequest
        fun useArgb8888(): ImageRequestFactory
        fun circleCrop(): ImageRequestFactory
    }
}
