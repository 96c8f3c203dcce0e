package textstyle

import android.graphics.Paint
import android.text.TextPaint
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

/**
 * Convert a stroke cap value into [android.graphics.Paint.Cap]
 */
fun StrokeCap.strokeCapOf(): Paint.Cap {
    return when (this) {
        // Unknown values fall back to BUTT.
        StrokeCap.Butt -> Paint.Cap.BUTT
        StrokeCap.Round -> Paint.Cap.ROUND
        StrokeCap.Square -> Paint.Cap.SQUARE
        else -> Paint.Cap.BUTT
    }
}

/**
 * Convert a stroke join value into [android.graphics.Paint.Join]
 */
fun StrokeJoin.strokeJoinOf(): Paint.Join {
    return when (this) {
        // Unknown values fall back to MITER.
        StrokeJoin.Miter -> Paint.Join.MITER
        StrokeJoin.Round -> Paint.Join.ROUND
        StrokeJoin.Bevel -> Paint.Join.BEVEL
        else -> Paint.Join.MITER
    }
}

/**
 * Set [android.graphics.Paint].alpha only when the provided float is not Float.NaN.
 * The valid alpha range is from 0.0f to 1.0f.
 * The value will be coerced into this range.
 */
fun TextPaint.applyAlpha(alpha: Float) {
    if (!alpha.isNaN()) {
        // For example, 0.5 gives 127.5, which rounds to 128, and 1.5 is coerced to 1.0, giving
        // 255.
        this.alpha = (alpha.coerceIn(0.0f, 1.0f) * 255).roundToInt()
    }
}
