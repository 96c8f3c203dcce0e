/*
 * Copies a legacy commentary into the Compose-side Commentary, field by field; only the id and
 * author image are reshaped.
 */
package ui

import com.flipboard.data.models.Commentary
import flipboard.model.toValidImage

/** Turns the legacy commentary model into the one the Compose screens show. */
object CommentaryConverter {
    /**
     * The id falls back to the userid, then to "", so a commentary with neither gets an empty id;
     * authorImage passes through toValidImage only when present.
     */
    @JvmStatic
    fun convert(commentary: flipboard.model.Commentary): Commentary = Commentary(
        id = commentary.id ?: commentary.userid ?: "",
        parentId = commentary.parentId,
        type = commentary.type,
        text = commentary.text,
        service = commentary.service,
        authorId = commentary.userid,
        authorUsername = commentary.authorUsername,
        authorDisplayName = commentary.authorDisplayName,
        authorImage = commentary.authorImage?.toValidImage(),
        dateCreated = commentary.dateCreated,
        canDelete = commentary.canDelete,
        isHidden = commentary.hidden,
        authorDescription = commentary.authorDescription,
    )
}
