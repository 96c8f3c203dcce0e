/*
 * Sets a decoded avatar bitmap as the icon of the chip it was built with, so the reporter chip
 * shows that user's picture.
 */
package flipboard.jira

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.google.android.material.chip.Chip
import io.reactivex.rxjava3.functions.Consumer

internal class AvatarLoader(private val chip: Chip) : Consumer<Bitmap> {
  override fun accept(avatarBitmap: Bitmap) {
    chip.chipIcon = BitmapDrawable(chip.resources, avatarBitmap)
  }
}
