/*
 * Pins how StyledTextPaint carries Compose text styling into its Android Paint fields: colour,
 * brush, draw style and decoration. Each test builds a fresh paint and applies values in turn. The
 * checks show whether a later value replaces an earlier one or, for Color.Unspecified, leaves it
 * alone.
 */
package textstyle

import android.graphics.Paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StyledTextPaintTest {

    @Test
    fun unspecifiedColorKeepsPaintColor() {
        val paint = StyledTextPaint(0, 1f)
        paint.applyColor(Color.Red)
        // Unspecified is not applied, so the red set just before remains the paint's colour.
        paint.applyColor(Color.Unspecified)
        assertEquals(Color.Red.toArgb(), paint.color)
    }

    @Test
    fun solidBrushFoldsAlphaIntoColor() {
        val paint = StyledTextPaint(0, 1f)
        // The 0.5 alpha argument ends up in the paint's colour: blue at half alpha rather than
        // opaque blue.
        paint.applyBrush(SolidColor(Color.Blue), Size(10f, 10f), 0.5f)
        assertEquals(Color.Blue.copy(alpha = 0.5f).toArgb(), paint.color)
    }

    @Test
    fun strokeStyleSetsStrokeFields() {
        val paint = StyledTextPaint(0, 1f)
        paint.applyDrawStyle(Stroke(width = 3f, miter = 2f, cap = StrokeCap.Round, join = StrokeJoin.Bevel))
        assertEquals(Paint.Style.STROKE, paint.style)
        assertEquals(3f, paint.strokeWidth, 0f)
        assertEquals(Paint.Cap.ROUND, paint.strokeCap)
        assertEquals(Paint.Join.BEVEL, paint.strokeJoin)

        // Applying Fill afterwards switches the style back, so one paint can alternate between
        // stroke and fill.
        paint.applyDrawStyle(Fill)
        assertEquals(Paint.Style.FILL, paint.style)
    }

    @Test
    fun decorationSetsAndClearsFlags() {
        val paint = StyledTextPaint(0, 1f)
        paint.applyTextDecoration(TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough)))
        assertTrue(paint.isUnderlineText)
        assertTrue(paint.isStrikeThruText)

        // A lone underline clears the strike-through flag the combined decoration set, so each
        // call sets both flags anew rather than adding to them.
        paint.applyTextDecoration(TextDecoration.Underline)
        assertTrue(paint.isUnderlineText)
        assertFalse(paint.isStrikeThruText)
    }
}
