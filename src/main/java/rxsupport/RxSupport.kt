package rxsupport

import android.view.View
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.core.MaybeTransformer
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import util.viewDetaches

/** An observer that ignores every signal; subclasses override what they need. */
abstract class BaseObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}

/** Subscribes for the side effects alone: ignores values, errors and completion. */
class NoOpObserver<T : Any> : Observer<T>, MaybeObserver<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) {}
    override fun onSuccess(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}

/** Ties streams to a view's attachment. */
object RxViewBinder {
    /** Ends the stream when [view] is detached from its window. */
    @JvmStatic
    fun <T : Any> bindTo(view: View): MaybeTransformer<T, T> =
        MaybeTransformer { upstream -> upstream.takeUntil(viewDetaches(view).firstElement()) }
}
