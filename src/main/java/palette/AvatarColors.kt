package palette

/**
 * Fill colors for avatars drawn from a user's initial. A given key always maps to the same color.
 */
object AvatarColors {
    private val COLORS = intArrayOf(
        0xFFE53935.toInt(), // red
        0xFFD81B60.toInt(), // pink
        0xFF8E24AA.toInt(), // purple
        0xFF5E35B1.toInt(), // deep purple
        0xFF3949AB.toInt(), // indigo
        0xFF1E88E5.toInt(), // blue
        0xFF00897B.toInt(), // teal
        0xFF43A047.toInt(), // green
        0xFFF4511E.toInt(), // deep orange
        0xFF6D4C41.toInt(), // brown
        0xFF546E7A.toInt(), // blue grey
    )

    /** ARGB color for [key]; negative keys are folded into range too. */
    fun colorFor(key: Int): Int = COLORS[Math.floorMod(key, COLORS.size)]
}
