package session

import user.UserInfoProvider
import user.UserRepository

/** The network layer reads the user id and install ids straight from the user store. */
object UserInfoProviderFactory {
    @JvmStatic
    fun provide(store: UserRepository): UserInfoProvider = store
}
