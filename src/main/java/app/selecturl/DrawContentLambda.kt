package app.selecturl

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import x0.l_2
import y0.q1_2

internal object DrawContentLambda : (ContentDrawScope) -> Unit {
    // Draws the content, then a rect filled with the fade brush on top of it.
    fun drawContent(drawScope: ContentDrawScope) {
        // Content is drawn first so the rect and its blend mode apply over those pixels.
        drawScope.drawContent()
        drawScope.drawRect(brush = createFadeBrush(l_2.g(drawScope.size)), blendMode = q1_2.b.r())
    }

    override fun invoke(drawScope: ContentDrawScope) = drawContent(drawScope)
}
