package user

/** The signed-in user's account as the server holds it. */
interface UserRepository {
    /** Reads the current user's account from the server again (e.g. after the email is verified). */
    suspend fun syncCurrentUser()
}
