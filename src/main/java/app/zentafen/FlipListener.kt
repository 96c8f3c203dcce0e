package app.zentafen

import com.flipboard.data.models.Magazine

/** What the flip composer tells the screen that opened it. */
interface FlipListener {
    /** The composer was closed without flipping. */
    fun onDismissed()

    /**
     * The user asked to create a new magazine; [onCreated] is to be called with the new
     * magazine's id so the item is flipped into it.
     */
    fun onGalleNex(onCreated: (String) -> Unit)

    /**
     * The item was flipped into [magazines]; [withCaption] tells whether a caption was written
     * and [mentionCount] how many people it mentions.
     */
    fun onMagazinesSelected(magazines: List<Magazine>, withCaption: Boolean, mentionCount: Int)
}
