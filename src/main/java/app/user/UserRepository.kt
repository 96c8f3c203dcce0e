package app.user

/** The one user store, user.UserRepository. */
typealias UserRepository = user.UserRepository
