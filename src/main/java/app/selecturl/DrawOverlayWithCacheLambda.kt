/*
 * Builds a cached draw result that draws the content first and then the fade overlay from
 * DrawOverlayContentLambda.
 */
package app.selecturl

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult

internal object DrawOverlayWithCacheLambda : (CacheDrawScope) -> DrawResult {
    override fun invoke(drawWithCache: CacheDrawScope): DrawResult {
        return drawWithCache.onDrawWithContent(DrawOverlayContentLambda)
    }
}
