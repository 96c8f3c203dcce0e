package flipboard.service

import flipboard.util.FlipLogger
import io.reactivex.rxjava3.core.Observable
import okhttp3.Request

/**
 * Calls the third-party tracking URLs of ads (impressions, clicks) in the background; an answer
 * is not read, a failure is only logged.
 */
class TrackingUrlSender {
    fun send(user: UserSession, url: String) {
        Observable.fromCallable {
            FlipboardManager.instance.networkManager.httpClient.newCall(Request.Builder().url(url).build()).execute().close()
        }
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe({ }, { log.warning("tracking url failed for %s: %s", user.uid, it.message ?: url) })
    }

    private companion object {
        val log = FlipLogger.createLogger("ads")
    }
}
