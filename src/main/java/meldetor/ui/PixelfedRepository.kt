package meldetor.ui

import network.FetchResult
import network.FlapApi
import network.toFetchResult

/** Pixelfed instance checks through the Flap API. */
class PixelfedRepository(private val flapService: FlapApi) {

    /** Success(true) when the server knows [host] as a Pixelfed instance it can connect to. */
    suspend fun verifyInstance(host: String): FetchResult<Boolean> =
        flapService.verifyPixelfedHost(host).toFetchResult { true }
}
