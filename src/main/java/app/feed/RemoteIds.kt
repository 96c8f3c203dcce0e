package app.feed

/** The remote id without the "auth/" prefix of signed-in ids, as links shared outside the app use it. */
fun getAuthStrippedRemoteId(remoteId: String): String = remoteId.removePrefix("auth/")
