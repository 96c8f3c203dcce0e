package app.mastodon.connect

/** The screens of the Mastodon connect flow. */
enum class ConnectScreen {
    ACCOUNT_CONFIRMATION,
    ENTER_INSTANCE,
    SIGN_UP_INFORMATION,
}
