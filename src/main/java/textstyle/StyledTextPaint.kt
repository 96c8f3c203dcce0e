package textstyle

import android.graphics.Paint
import android.text.TextPaint
import y0.e2_2
import y0.g2_2
import y0.g3_2
import y0.i3_2
import y0.m3_2
import y0.q0_2
import y0.t1_2

/**
 * Keeps the last brush, brush size, draw style, decoration and shadow so that applying an equal
 * value again skips the Paint setters.
 */
class StyledTextPaint(flags: Int, density: Float) : TextPaint(flags) {
    private var brush: t1_2? = null
    private var brushSize: x0.l_2? = null
    private var drawStyle: a1.g_2? = null
    /**
     * Starts at the values the apply methods compare against, so applying these values first
     * leaves the paint as constructed.
     */
    private var textDecoration: f2.j_2 = f2.j_2.b.c()
    private var shadow: i3_2 = i3_2.d.a()

    init {
        this.density = density
    }

    fun applyColor(color: Long) {
        // A color equal to e2_2.b.e() leaves the paint, the shader and the cached brush untouched.
        if (color != e2_2.b.e()) {
            val colorInt: Int = g2_2.j(color)

            if (getColor() != colorInt) {
                setColor(colorInt)
            }

            // A shader would override the solid color when drawing. Clearing the cached brush
            // makes the next g3_2 brush rebuild its shader.
            setShader(null)

            brush = null
            brushSize = null
        }
    }

    fun applyBrush(newBrush: t1_2?, size: Long, alpha: Float) {
        if (newBrush == null) {
            setShader(null)
            brush = null
            brushSize = null
            return
        }

        when (newBrush) {
            is m3_2 -> {
                applyColor(f2.l_2.c(newBrush.b(), alpha))
            }

            is g3_2 -> {
                // A missing cached size gives null, which is not true, so it counts as a change.
                val shaderChanged: Boolean = getShader() == null ||
                        brush != newBrush ||
                        brushSize?.let { x0.l_2.f(it.m(), size) } != true

                // At size x0.l_2.b.a() no shader is built and any earlier shader stays set. Alpha
                // below is still applied.
                if (shaderChanged && size != x0.l_2.b.a()) {
                    brush = newBrush
                    brushSize = x0.l_2.c(size)
                    setShader(newBrush.b(size))
                }

                // Shader brushes take alpha through the paint's alpha, while m3_2 folds it into
                // the color.
                applyAlpha(alpha)
            }
        }
    }

    /**
     * Apply a new draw style to this paint.
     */
    fun applyDrawStyle(newDrawStyle: a1.g_2?) {
        // Null keeps the current style.
        newDrawStyle ?: return

        if (drawStyle != newDrawStyle) {
            drawStyle = newDrawStyle

            if (newDrawStyle == a1.k_2.a) {
                // Only the style changes; stroke width, miter, join, cap and path effect keep
                // their earlier values.
                style = Paint.Style.FILL
            } else if (newDrawStyle is a1.l_2) {
                style = Paint.Style.STROKE
                strokeWidth = newDrawStyle.f()
                strokeMiter = newDrawStyle.d()
                strokeJoin = newDrawStyle.c().strokeJoinOf()
                strokeCap = newDrawStyle.b().strokeCapOf()
                // A null e() clears any earlier path effect.
                pathEffect = newDrawStyle.e()?.let { q0_2.a(it) }
            }
        }
    }

    /**
     * Apply a new shadow to this paint.
     */
    fun applyShadow(newShadow: i3_2?) {
        newShadow ?: return

        if (shadow != newShadow) {
            shadow = newShadow

            // This is also the initial value, so a first call with it does nothing.
            if (shadow == i3_2.d.a()) {
                clearShadowLayer()
            } else {
                setShadowLayer(
                    d2.f_2.b(shadow.b()),
                    x0.f_2.o(shadow.d()),
                    x0.f_2.p(shadow.d()),
                    g2_2.j(shadow.c())
                )
            }
        }
    }

    /**
     * Apply a new text decoration to this paint.
     */
    fun applyTextDecoration(newTextDecoration: f2.j_2?) {
        newTextDecoration ?: return

        if (textDecoration != newTextDecoration) {
            textDecoration = newTextDecoration
            // Both flags are recomputed from the same value, so a decoration without one of them
            // turns that flag off.
            isUnderlineText = newTextDecoration.d(f2.j_2.b.d())
            isStrikeThruText = textDecoration.d(f2.j_2.b.b())
        }
    }
}
