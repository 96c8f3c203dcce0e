package hi

/**
 * Which kinds of ad an ad request may ask for: the banner sizes, and native ads ([isEnabled]).
 */
data class AdQueryConfig @JvmOverloads constructor(
    val request300x250: Boolean = true,
    val request300x600: Boolean = true,
    val request360x470: Boolean = true,
    val request1x1: Boolean = true,
    val requestNative: Boolean = true,
) {
    fun isEnabled(): Boolean = requestNative
}
