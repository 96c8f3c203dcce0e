package flipboard.service

/** Video playback rules of the app. */
object FlipPlayer {
    /** Persistent (autoplaying) video ads are played on phones and tablets, never on TV devices. */
    @JvmStatic
    val isPersistentVideoAllowed: Boolean
        get() = !FlipboardManager.instance.isTvDevice
}
