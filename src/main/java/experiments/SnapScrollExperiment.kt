package experiments

/**
 * The feed scroll-snapping experiment. No experiment groups are served to this build, so every
 * user is in the control group and the feed scrolls freely.
 */
object SnapScrollExperiment {
    fun isEnabled(): Boolean = false
}
