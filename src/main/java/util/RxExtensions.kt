package util

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.lifecycle.Lifecycles
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/*
 * The app's RxJava 3 scheduler and lifecycle helpers, written once (callers imported them from
 * extensions, dk, toolbox, helpers, rx, app.startup, ...). Work goes to the io scheduler, results
 * come back on the Android main thread; a bound stream ends when its view is detached or its
 * activity is destroyed.
 */

/** Delivers items on the main thread. */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Single<T>.observeOnMain(): Single<T> = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> = observeOn(AndroidSchedulers.mainThread())

fun Completable.observeOnMain(): Completable = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOnMain()

fun <T : Any> Observable<T>.observeOnUi(): Observable<T> = observeOnMain()

fun <T : Any> Observable<T>.mainThread(): Observable<T> = observeOnMain()

fun <T : Any> Single<T>.mainThread(): Single<T> = observeOnMain()

fun <T : Any> Observable<T>.toMainThread(): Observable<T> = observeOnMain()

/** Runs the subscription, and so the work above it, on the io scheduler. */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T : Any> Single<T>.subscribeOnIo(): Single<T> = subscribeOn(Schedulers.io())

fun <T : Any> Maybe<T>.subscribeOnIo(): Maybe<T> = subscribeOn(Schedulers.io())

fun Completable.subscribeOnIo(): Completable = subscribeOn(Schedulers.io())

fun <T : Any> Observable<T>.ioThread(): Observable<T> = subscribeOnIo()

fun <T : Any> Single<T>.ioThread(): Single<T> = subscribeOnIo()

fun <T : Any> Observable<T>.subscribeInBackground(): Observable<T> = subscribeOnIo()

/** Work on the io scheduler, items on the main thread. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = subscribeOnIo().observeOnMain()

fun <T : Any> Single<T>.applySchedulers(): Single<T> = subscribeOnIo().observeOnMain()

fun <T : Any> Maybe<T>.applySchedulers(): Maybe<T> = subscribeOnIo().observeOnMain()

fun Completable.applySchedulers(): Completable = subscribeOnIo().observeOnMain()

fun <T : Any> Observable<T>.ioToMain(): Observable<T> = applySchedulers()

fun <T : Any> Single<T>.ioToMain(): Single<T> = applySchedulers()

fun <T : Any> Observable<T>.applyIoSchedulers(): Observable<T> = applySchedulers()

/** Ends the stream (completes it and drops its subscription) when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindToView(view: View): Observable<T> = compose(Lifecycles.create<T, Any>(viewDetaches(view)))

fun <T : Any> Single<T>.bindToView(view: View): Single<T> = compose(Lifecycles.create<T, Any>(viewDetaches(view)))

fun <T : Any> Maybe<T>.bindToView(view: View): Maybe<T> = compose(Lifecycles.create<T, Any>(viewDetaches(view)))

fun Completable.bindToView(view: View): Completable = takeUntil(viewDetaches(view).take(1).ignoreElements())

/** Ends the stream when [owner] (an activity or fragment) is destroyed. */
fun <T : Any> Observable<T>.bindToActivity(owner: LifecycleOwner): Observable<T> = compose(Lifecycles.create<T, Lifecycle.Event>(destroyEvents(owner)))

fun <T : Any> Single<T>.bindToActivity(owner: LifecycleOwner): Single<T> = compose(Lifecycles.create<T, Lifecycle.Event>(destroyEvents(owner)))

fun <T : Any> Maybe<T>.bindToActivity(owner: LifecycleOwner): Maybe<T> = compose(Lifecycles.create<T, Lifecycle.Event>(destroyEvents(owner)))

fun Completable.bindToActivity(owner: LifecycleOwner): Completable = takeUntil(destroyEvents(owner).take(1).ignoreElements())

fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = bindToActivity(owner)

fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = bindToView(view)

/**
 * Emits once when [view] is detached from its window. The listener is added and removed on the
 * main thread.
 */
fun viewDetaches(view: View): Observable<Any> = Observable.create<Any> { emitter ->
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            emitter.onNext(Unit)
        }
    }
    view.addOnAttachStateChangeListener(listener)
    emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
}.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())

/**
 * Emits [Lifecycle.Event.ON_DESTROY] when [owner] is destroyed, at once when it already is.
 */
fun destroyEvents(owner: LifecycleOwner): Observable<Lifecycle.Event> = Observable.create<Lifecycle.Event> { emitter ->
    val lifecycle = owner.lifecycle
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
        emitter.onNext(Lifecycle.Event.ON_DESTROY)
        return@create
    }
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            emitter.onNext(event)
        }
    }
    lifecycle.addObserver(observer)
    emitter.setCancellable { lifecycle.removeObserver(observer) }
}.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())

/** Same as source.bindToActivity(owner), for callers that pass the source. */
@JvmName("bindSourceToActivity")
fun <T : Any> bindToActivity(source: Observable<T>, owner: LifecycleOwner): Observable<T> = source.bindToActivity(owner)
