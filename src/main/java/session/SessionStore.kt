package session

/** The session store is the one user store, user.UserRepository. */
typealias SessionStore = user.UserRepository
