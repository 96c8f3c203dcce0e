package flipboard.model

import json.BaseModel

/**
 * Publisher customizations of an item: a replacement video URL and the layout hints and texts
 * the item is rendered with.
 */
class FeedItemCustomizer(
    var url: String? = null,
    var customizations: Customizations? = null,
    var type: String? = null
) : BaseModel()

class Customizations : BaseModel() {
    var title: String? = null
    var text: String? = null
    var storyboardArrowHintDisabled: Boolean = false
    var itemRenderHints: CustomizationsRenderHints? = null
    var franchise: FeedItemRenderHints? = null
}

class CustomizationsRenderHints : BaseModel() {
    var size: Size? = null
    var style: String? = null
    var numbered: Boolean = false
    var multipageSpan: Int? = null
    var galleryId: String? = null
    var galleryTitle: String? = null
    var galleryDescription: String? = null
    var galleryClickOutButtonText: String? = null
    var galleryClickOutButtonURL: String? = null
    var galleryLayoutBoxIndex: Int = 0
    var galleryLayout: List<GalleryCustomizations>? = null
    var overlays: List<OverlayCustomizations>? = null
    /** The item asks for a plain background rather than one tinted from its image. */
    var prefersNeutralBackgroundColor: Boolean = false
    /** Whether an autoplaying video starts muted (null: not said, which counts as muted). */
    var autoplayWithoutSound: Boolean? = null

    enum class Size {
        Small,
        Medium,
        Large
    }
}

/**
 * Where one image of a gallery sits: frame is [x, y, width, height] as fractions of the page.
 */
class GalleryCustomizations : BaseModel() {
    var frame: List<Float>? = null
}

/**
 * A text or image laid over a full-page ad, on page targetMultipageIndex of a multi-page item.
 */
class OverlayCustomizations : BaseModel() {
    var targetMultipageIndex: Int = 0
    var image: Image? = null
    var text: String? = null
    var fontType: String? = null
    var fontWeight: String? = null
    var fontSize: Float = 0f
    var lineHeightMultiple: Float = 1f
    var clickOutURL: String? = null
    var verticalAlignment: String? = null
    var horizontalAlignment: String? = null
    var leftInset: Float = 0f
    var rightInset: Float = 0f
    var topInset: Float = 0f
    var bottomInset: Float = 0f
    var imageMaxWidth: Float = 0f
    var imageMaxHeight: Float = 0f
}
