package app.selecturl

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.BlendMode

internal object DrawOverlayContentLambda : (ContentDrawScope) -> Unit {
    // Draws the content, then a rect filled with the fade brush on top of it.
    fun drawOverlayContent(drawScope: ContentDrawScope) {
        drawScope.drawContent()
        // The brush is rebuilt on every draw from drawScope.size, so it follows size changes.
        drawScope.drawRect(brush = createFadeBrush(drawScope.size.height), blendMode = BlendMode.SrcOver)
    }

    override fun invoke(drawScope: ContentDrawScope) = drawOverlayContent(drawScope)
}
