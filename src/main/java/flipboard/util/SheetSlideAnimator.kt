package flipboard.util

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

/**
 * Provides custom slide animation to the sheet view.
 */
class SheetSlideAnimator constructor(
    private val minScale: Float,
    private val target: View,
    private val translateX: Float,
    private val translateY: Float,
    private val fadingViews: List<View>,
    private val backgroundDrawable: ColorDrawable,
    private val colorEvaluator: ArgbEvaluator,
    private val startColor: Int,
    private val endColor: Int
) : ViewTransformer {

    /**
     * Offset beyond topHeight, as a share of the remaining height, scaled to 0.7. For example,
     * offset 1200, topHeight 200 and height 2200 give 1000 / 2000 * 0.7 = 0.35.
     */
    override fun getDimAlpha(offset: Float, peekHeight: Float, topHeight: Float, parent: BottomSheetLayout, sheet: View): Float {
        return Math.max(offset - topHeight, 0f) / (parent.height - topHeight) * 0.7f
    }

    override fun transformView(progress: Float, peekHeight: Float, topHeight: Float, parent: BottomSheetLayout, sheet: View) {
        // Slide the main view down / around the drawer view.
        // The minimum scale the main view needs to scale to is determined by minScale.
        var adjustedProgress = Math.min(progress / topHeight, 1f)
        // With minScale 0.9 and progress 0.5, the scale is 1 - 0.1 * 0.5 = 0.95.
        var expandedScale = 1f - (1f - minScale) * adjustedProgress

        // Do not allow the expanded scale of the target view to equal infinity or NaN.
        if (expandedScale.isNaN() || expandedScale.isInfinite()) {
            // A zero topHeight can make the scale NaN or infinite. It then falls back to full
            // size.
            expandedScale = 1f
        }

        target.translationX = translateX * adjustedProgress
        target.translationY = translateY * adjustedProgress
		target.scaleX = expandedScale
        target.scaleY = expandedScale

		// We do a simple opacity animation here.
        for (fadingView in fadingViews) {
            // Fading views go fully transparent once adjustedProgress reaches 1.
            fadingView.alpha = 1f - adjustedProgress
        }
        // Blends from startColor at progress 0 to endColor at progress 1.
        var intermittentColor = colorEvaluator.evaluate(adjustedProgress, startColor, endColor) as Int
        backgroundDrawable.color = intermittentColor
    }
}
