package userdata

/** The one user store, user.UserRepository. */
typealias UserRepository = user.UserRepository
