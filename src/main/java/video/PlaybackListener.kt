package video

/** Told about the playback of a video ad: its start, quartiles, impression and expansion. */
interface PlaybackListener {
    fun onStart(ratio: Float, density: Float) {}
    fun onImpression() {}
    fun onFirstQuartile() {}
    fun onMidpoint() {}
    fun onThirdQuartile() {}
    fun onComplete() {}
    fun onExpand() {}
}
