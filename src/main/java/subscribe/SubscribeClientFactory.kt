package subscribe

import coremagazine.CoreMagazineRepository
import network.FlapApi

/** Builds the magazine subscription client of the app graph. */
object SubscribeClientFactory {
    @JvmStatic
    fun provide(networkModule: NetworkModule, flapApi: FlapApi): CoreMagazineRepository =
        CoreMagazineRepository(flapApi)
}
