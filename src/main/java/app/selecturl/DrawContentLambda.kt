package app.selecturl

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.BlendMode

internal object DrawContentLambda : (ContentDrawScope) -> Unit {
    // Draws the content, then a rect filled with the fade brush on top of it.
    fun drawContent(drawScope: ContentDrawScope) {
        // Content is drawn first so the rect and its blend mode apply over those pixels.
        drawScope.drawContent()
        drawScope.drawRect(brush = createFadeBrush(drawScope.size.height), blendMode = BlendMode.SrcOver)
    }

    override fun invoke(drawScope: ContentDrawScope) = drawContent(drawScope)
}
