/*
 * Draws a preview of a section page template: a gray background with each template area drawn as
 * an inset rectangle numbered from 1 in its center. Area positions and sizes from the template are
 * multiplied by the view's width and height, so they scale with the view. onMeasure takes the
 * width it is given and derives the height from the screen's aspect ratio, so the preview keeps
 * the screen's proportions for the chosen orientation.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import dk.StringUtils

@SuppressLint("ViewConstructor")
class TemplatePreviewView constructor(
    context: Context,
    private val template: SectionPageTemplate,
    private val landscape: Boolean,
    private val numbered: Boolean
) : View(context) {
    private val paint = Paint()

    init {
        // 32 is scaled by screen density, so on a density of 2 the text is 64 pixels.
        paint.textSize = 32 * resources.displayMetrics.density
        paint.typeface = FlipboardManager.instance.boldTypeface
        StringUtils.applyFont(context, paint)
    }

    fun colorForIndex(index: Int): Int {
        // Gives a shade from 128 to 255 that changes every three indexes, while index % 3 picks
        // the red, green or blue channel; index 4 gives 4 / 3 * 60 % 128 + 128 = 188 in green.
        val step = index / 3 * 60 % 128 + 128
        return when (index % 3) {
            0 -> Color.rgb(step, 0, 0)
            1 -> Color.rgb(0, step, 0)
            else -> Color.rgb(0, 0, step)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        paint.color = 0xff888888.toInt()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        template.getAreas(landscape).forEachIndexed { i, block ->
            val x = block.getX(landscape) * width
            val y = block.getY(landscape) * height
            val w = block.getWidth(landscape) * width
            val h = block.getHeight(landscape) * height
            // Numbered previews give each area a distinct color; otherwise every area is light
            // gray.
            paint.color = if (numbered) colorForIndex(i) else 0xffcccccc.toInt()
            // Areas are inset by 2 pixels on each side so the gray background shows as a border
            // between neighbors.
            canvas.drawRect(x + 2, y + 2, w + x - 2, h + y - 2, paint)
            // The shared paint is switched to white for the label after filling the area.
            paint.color = 0xffffffff.toInt()

            val text = (i + 1).toString()
            val textWidth = paint.measureText(text)
            val textX = x + w / 2 - textWidth / 2
            // Adding half the text size to the area's vertical center puts the baseline low enough
            // for the digits to sit roughly centered.
            val textY = y + h / 2 + paint.textSize / 2
            canvas.drawText(text, textX, textY, paint)
        }

        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width of the spec is used; the height spec is ignored.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val screenWidth = StringUtils.getScreenWidth()
        val screenHeight = StringUtils.getScreenHeight()
        val screenMax = Math.max(screenWidth, screenHeight).toFloat()
        val screenMin = Math.min(screenWidth, screenHeight).toFloat()
        // The ratio is long side over short side, so it is at least 1 in either orientation. For
        // example, a 1080x1920 screen at width 540 gives a height of 303 when landscape and 960
        // otherwise.
        val ratio: Float = screenMax / screenMin
        if (landscape) {
            setMeasuredDimension(width, (width / ratio).toInt())
        } else {
            setMeasuredDimension(width, (width * ratio).toInt())
        }
    }
}
