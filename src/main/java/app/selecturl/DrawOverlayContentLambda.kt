package app.selecturl

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import x0.l_2
import y0.q1_2

internal object DrawOverlayContentLambda : (ContentDrawScope) -> Unit {
    // Draws the content, then a rect filled with the fade brush on top of it.
    fun drawOverlayContent(drawScope: ContentDrawScope) {
        drawScope.drawContent()
        // The brush is rebuilt on every draw from drawScope.size, so it follows size changes.
        drawScope.drawRect(brush = createFadeBrush(l_2.g(drawScope.size)), blendMode = q1_2.b.r())
    }

    override fun invoke(drawScope: ContentDrawScope) = drawOverlayContent(drawScope)
}
