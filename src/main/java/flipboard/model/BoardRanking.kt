package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * How a board orders its feed. The server reads and writes the lowercased name; [display] is the
 * label in the board settings spinner.
 */
enum class BoardRanking(val display: String) {
    @SerializedName("personalized")
    PERSONALIZED("Personalized"),

    @SerializedName("recency")
    RECENCY("Most recent"),
}
