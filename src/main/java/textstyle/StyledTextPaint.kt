package textstyle

import android.graphics.Paint
import android.text.TextPaint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asAndroidPathEffect
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration

/**
 * Keeps the last brush, brush size, draw style, decoration and shadow so that applying an equal
 * value again skips the Paint setters.
 */
class StyledTextPaint(flags: Int, density: Float) : TextPaint(flags) {
    private var brush: Brush? = null
    private var brushSize: Size? = null
    private var drawStyle: DrawStyle? = null
    /**
     * Starts at the values the apply methods compare against, so applying these values first
     * leaves the paint as constructed.
     */
    private var textDecoration: TextDecoration = TextDecoration.None
    private var shadow: Shadow = Shadow.None

    init {
        this.density = density
    }

    fun applyColor(color: Color) {
        // A color equal to Color.Unspecified leaves the paint, the shader and the cached brush untouched.
        if (color != Color.Unspecified) {
            val colorInt: Int = color.toArgb()

            if (getColor() != colorInt) {
                setColor(colorInt)
            }

            // A shader would override the solid color when drawing. Clearing the cached brush
            // makes the next ShaderBrush rebuild its shader.
            setShader(null)

            brush = null
            brushSize = null
        }
    }

    fun applyBrush(newBrush: Brush?, size: Size, alpha: Float) {
        if (newBrush == null) {
            setShader(null)
            brush = null
            brushSize = null
            return
        }

        when (newBrush) {
            is SolidColor -> {
                applyColor(newBrush.value.modulate(alpha))
            }

            is ShaderBrush -> {
                // A missing cached size gives null, which is not true, so it counts as a change.
                val shaderChanged: Boolean = getShader() == null ||
                        brush != newBrush ||
                        brushSize?.let { it == size } != true

                // At size Size.Unspecified no shader is built and any earlier shader stays set. Alpha
                // below is still applied.
                if (shaderChanged && size != Size.Unspecified) {
                    brush = newBrush
                    brushSize = size
                    setShader(newBrush.createShader(size))
                }

                // Shader brushes take alpha through the paint's alpha, while SolidColor folds it into
                // the color.
                applyAlpha(alpha)
            }
        }
    }

    /**
     * Apply a new draw style to this paint.
     */
    fun applyDrawStyle(newDrawStyle: DrawStyle?) {
        // Null keeps the current style.
        newDrawStyle ?: return

        if (drawStyle != newDrawStyle) {
            drawStyle = newDrawStyle

            if (newDrawStyle == Fill) {
                // Only the style changes; stroke width, miter, join, cap and path effect keep
                // their earlier values.
                style = Paint.Style.FILL
            } else if (newDrawStyle is Stroke) {
                style = Paint.Style.STROKE
                strokeWidth = newDrawStyle.width
                strokeMiter = newDrawStyle.miter
                strokeJoin = newDrawStyle.join.strokeJoinOf()
                strokeCap = newDrawStyle.cap.strokeCapOf()
                // A null pathEffect clears any earlier path effect.
                pathEffect = newDrawStyle.pathEffect?.let { it.asAndroidPathEffect() }
            }
        }
    }

    /**
     * Apply a new shadow to this paint.
     */
    fun applyShadow(newShadow: Shadow?) {
        newShadow ?: return

        if (shadow != newShadow) {
            shadow = newShadow

            // This is also the initial value, so a first call with it does nothing.
            if (shadow == Shadow.None) {
                clearShadowLayer()
            } else {
                setShadowLayer(
                    correctBlurRadius(shadow.blurRadius),
                    shadow.offset.x,
                    shadow.offset.y,
                    shadow.color.toArgb()
                )
            }
        }
    }

    /**
     * Apply a new text decoration to this paint.
     */
    fun applyTextDecoration(newTextDecoration: TextDecoration?) {
        newTextDecoration ?: return

        if (textDecoration != newTextDecoration) {
            textDecoration = newTextDecoration
            // Both flags are recomputed from the same value, so a decoration without one of them
            // turns that flag off.
            isUnderlineText = newTextDecoration.contains(TextDecoration.Underline)
            isStrikeThruText = textDecoration.contains(TextDecoration.LineThrough)
        }
    }
}

/**
 * Scales the color's alpha by [alpha]; NaN or 1f and above keep the color as it is.
 */
private fun Color.modulate(alpha: Float): Color = when {
    alpha.isNaN() || alpha >= 1f -> this
    else -> this.copy(alpha = this.alpha * alpha)
}

/**
 * Paint.setShadowLayer drops the shadow for a radius of 0, so 0 becomes the smallest positive
 * radius to keep a sharp shadow.
 */
private fun correctBlurRadius(blurRadius: Float): Float =
    if (blurRadius == 0f) Float.MIN_VALUE else blurRadius
