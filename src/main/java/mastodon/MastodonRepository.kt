package mastodon

import network.FetchResult
import network.FlapApi
import network.toFetchResult

/** Mastodon instance checks through the Flap API. */
class MastodonRepository(private val flapService: FlapApi) {

    /** Success(true) when the server knows [host] as a Mastodon instance it can connect to. */
    suspend fun verifyInstance(host: String): FetchResult<Boolean> =
        flapService.verifyMastodonHost(host).toFetchResult { true }
}
